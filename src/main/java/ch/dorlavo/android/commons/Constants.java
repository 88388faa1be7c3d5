/*
 * Holds one shared content URI, parsed once from a constant string.
 */
package ch.dorlavo.android.commons;

import android.net.Uri;

public class Constants {

    public static final Uri CONTENT_URI = Uri.parse("content://ch.dorlavo.speedtest2.db.SpeedTestDBContentProvider");

}
