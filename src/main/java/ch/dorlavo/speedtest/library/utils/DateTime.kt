package ch.dorlavo.speedtest.library.utils

import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date

/** Milliseconds since the epoch as a Date. */
fun Long.toDate(): Date = Date(this)

/** The Date in the system's time zone. */
fun Date.toLocalDateTime(): LocalDateTime = LocalDateTime.ofInstant(toInstant(), ZoneId.systemDefault())
