/*
 * Maps four HTTP status names to their numeric codes, read back through getCode.
 */
package ch.dorlavo.android.commons.utils;

public enum HttpStatus {
    OK(200), MOVED_PERMANENTLY(301), FOUND(302), NOT_FOUND(404);

    private final int code;

    HttpStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
