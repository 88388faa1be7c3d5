package ch.dorlavo.speedtest.library.data.model;

/**
 * The Upload element of a TestResult: UploadMobile or UploadWireline. The result builders' mappers
 * name the class to read it back as.
 */
public interface Upload {
}
