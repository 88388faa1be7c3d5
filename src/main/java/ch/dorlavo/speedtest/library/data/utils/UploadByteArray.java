package ch.dorlavo.speedtest.library.data.utils;

public class UploadByteArray {

    private Long bytes;
    private Integer time;

    /**
     * @return the bytes
     */
    public Long getBytes() {
	return bytes;
    }

    /**
     * @return the time
     */
    public Integer getTime() {
	return time;
    }

    /**
     * @param bytes
     *            the bytes to set
     */
    public void setBytes(Long bytes) {
	this.bytes = bytes;
    }

    /**
     * @param time
     *            the time to set
     */
    public void setTime(Integer time) {
	this.time = time;
    }
}
