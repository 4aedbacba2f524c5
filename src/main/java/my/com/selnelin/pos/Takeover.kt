package my.com.selnelin.pos

/** Manager credentials (employee id + PIN) together with a message. */
data class Takeover(val employeeId: String, val pin: String, val message: String)
