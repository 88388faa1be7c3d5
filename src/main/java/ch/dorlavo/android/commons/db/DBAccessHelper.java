/*
 * Declares an empty public class with no fields or methods.
 */
package ch.dorlavo.android.commons.db;

public class DBAccessHelper {
}
