/*
 * Declares a callback that takes any number of untyped arguments as varargs.
 */
package ch.dorlavo.android.commons.events;

public interface IAdditionalHandler
{
    /**
     * Additional dispatch
     */
    void handle(Object... params);
}
