/*
 * Groups an update's version, url, size and sha256 into one value.
 */
package my.com.selnelin.pos

data class UpdateInfo(val version: String, val url: String, val size: Long, val sha256: String)
