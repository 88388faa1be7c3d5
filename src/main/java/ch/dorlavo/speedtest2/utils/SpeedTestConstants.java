/*
 * Holds shared keys and labels: string values for the layout preference choices, the content
 * provider URI for the results database, and two network-type labels.
 */
package ch.dorlavo.speedtest2.utils;

import android.net.Uri;

import java.util.Locale;

public final class SpeedTestConstants {
  public enum AppUITabletDetailsType {
    PREF_DEFAULT_UI_TABLET_DETAILS_DIALOG("dialog")
    , PREF_DEFAULT_UI_TABLET_DETAILS_INTEGRATED("integrated")
    , PREF_DEFAULT_UI_TABLET_DETAILS_DIALOG_MAP("dialog.map")
    ;

    private final String value;
    AppUITabletDetailsType(String v) { value = v; }
    public String getValue() { return value; }
  }

  public enum AppUIType {
    PREF_DEFAULT_UI_PHONE("AppUI.phone")
    , PREF_DEFAULT_UI_TABLET("AppUI.tablet")
    , PREF_DEFAULT_UI_TABLET_PORT(PREF_DEFAULT_UI_TABLET.getValue() + ".port")
    ;

    private final String value;
    AppUIType(String v) { value = v; }
    public String getValue() { return value; }
  }

  public static final Uri dbProviderUri = Uri.parse("content://ch.dorlavo.speedtest2.db.SpeedTestDBContentProvider");

  /**
   * Evaluates to "Mobile(mixed)". Lowercasing with the English locale keeps the result the same
   * whatever the device language.
   */
  public static final String mobileLabel = String.format(Locale.ENGLISH, "%s(%s)", "Mobile", "Mixed".toLowerCase(Locale.ENGLISH));
  /**
   * Evaluates to "Mixed(WIFI,Mobile)".
   */
  public static final String mixedLabel = String.format(Locale.ENGLISH, "%s(%s,%s)", "Mixed", "WIFI", "Mobile");

  /**
   * Evaluates to "AppUI.tablet.details".
   */
  public static final String detailsPrefKey = AppUIType.PREF_DEFAULT_UI_TABLET.getValue() + ".details";
}
