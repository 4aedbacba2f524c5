package my.com.selnelin.pos

/** Normalized API failure — the backend returns `{error:{code,message}}`;
 *  timeouts / no-connection are mapped to OFFLINE. */
class ApiException(val code: String, override val message: String, val status: Int) : Exception(message)
