package ch.dorlavo.speedtest.library.data.model;

/**
 * The Bytes element of a Stream: the same comma list as StreamBytes.
 */
public class StreamInternalBytes extends StreamBytes {
}
