/*
 * Abstract base for measurement results; subclasses must supply their type, a recalculation step
 * and their own toString.
 */
package ch.dorlavo.speedtest.library.data;

public abstract class Result {
    public abstract ResultType getResultType();

    public abstract void recalculateResult();

    @Override
    public abstract String toString();
}
