/*
 * Enumerates three output formats, DEC, HEX and SEPARATED, with no logic of its own.
 */
package ch.dorlavo.speedtest.connection

enum class LacCgiFormat {
	DEC,
	HEX,
	SEPARATED,
}
