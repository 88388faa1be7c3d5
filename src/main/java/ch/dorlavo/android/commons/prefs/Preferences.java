/*
 * Declares an empty public class with no fields or methods.
 */
package ch.dorlavo.android.commons.prefs;

public class Preferences {
}
