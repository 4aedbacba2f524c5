/*
 * Reads a long from JSON, giving null for missing or null keys.
 */
package my.com.selnelin.pos

import org.json.JSONObject

fun JSONObject.optLongOrNull(key: String): Long? = if (has(key) && !isNull(key)) optLong(key) else null
