package my.com.selnelin.pos

/** Top-level screen gate. */
enum class Screen { LOADING, LOGIN, ACTIVATE, COUNTER_CLOSED, POS }
