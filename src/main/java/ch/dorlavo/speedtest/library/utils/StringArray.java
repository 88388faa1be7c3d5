package ch.dorlavo.speedtest.library.utils;

import java.io.Serializable;

/**
 * Growable String list backed by an array. upperBound is the element count and capacity is the
 * array length.
 */
public class StringArray implements Serializable {
  public static final int DEFAULT_CAPACITY = 10;
  private static final long serialVersionUID = 1L;
  protected String[] strings = null;
  protected int upperBound = 0;
  /**
   * Growth factor used by add(String). For example, 10 slots grow to 15, then to 22.
   */
  protected float loadFactor = 1.5F;

  protected int capacity;
  protected int initialSize;

  public StringArray() {
    this(DEFAULT_CAPACITY);
  }

  public synchronized void add(final StringArray theStrings) {

    for (int loop = 0; loop < theStrings.size(); loop++) {
      add(theStrings.get(loop));
    }

  }

  /**
   * Shifts all later elements one slot to the left. The index must be between 0 and size() - 1.
   */
  public synchronized String remove(final int nIndex) {
    // Validate the index
    if (nIndex >= upperBound) {
      throw new IndexOutOfBoundsException();
    }

    String ret = strings[nIndex];
    int idx = nIndex;
    for (idx = nIndex; idx < upperBound - 1; idx++) {
      strings[idx] = strings[idx + 1];
    }
    upperBound -= 1;
    return ret;
  }

  /** Constructor. */
  public StringArray(final int nSize) {
    capacity = nSize;
    initialSize = nSize;
    strings = new String[capacity];
  }

  public synchronized void add(final String theString) {
    // Validate the storage size
    if (upperBound == capacity) {
      // Try to resize to "loadFactor", growing by at least one slot
      resize(Math.max((int) (capacity * loadFactor), capacity + 1));
    }

    strings[upperBound++] = theString;
  }

  /**
   * Removes only the first equal element and returns null when none matches.
   */
  public synchronized String remove(final String theString) {
    // Search for a string
    String temp = null;
    for (int idx = 0; idx < upperBound; idx++) {
      temp = strings[idx];
      if (temp.equals(theString) == true) {
        return remove(idx);
      }
    }
    return null;
  }

  public synchronized void add(final String[] theStrings) {
    for (int loop = 0; loop < theStrings.length; loop++) {
      add(theStrings[loop]);
    }
  }

  /**
   * Shrinks the backing array back to the size given to the constructor.
   */
  public synchronized void clear() {
    strings = new String[initialSize];
    capacity = initialSize;
    upperBound = 0;
  }

  public synchronized void ensureCapacity(final int nSize) {
    // Check the new size of the vector
    int temp = 0;
    if (capacity >= nSize) {
      return;
    }
    // The requested capacity is larger than the current
    temp = capacity;
    // Grows by 1.5x plus one, or straight to nSize if that is larger. From capacity 10, a request
    // for 12 gives 16 and a request for 20 gives 20.
    capacity = (temp * 3 / 2) + 1;
    if (capacity < nSize) {
      // The computed capacity is less the required
      capacity = nSize;
    }
    // The new capacity is calculated
    // Create a "temporary" copy of the elements
    String[] storage = new String[capacity];
    System.arraycopy(strings, 0, storage, 0, upperBound);
    strings = storage;
  }

  /**
   * The index must be below size(). Only the array length is checked, so slots between size() and
   * capacity are reachable here.
   */
  public synchronized String get(final int nIndex) {
    return strings[nIndex];
  }

  public synchronized boolean isEmpty() {
    return (upperBound == 0) ? true : false;
  }

  /**
   * The whole old array is copied, so nSize must be at least the current array length.
   */
  public synchronized void resize(final int nSize) {
    int idx;
    String[] temp = new String[nSize];
    for (idx = 0; idx < strings.length; idx++) {
      temp[idx] = strings[idx];
    }
    strings = temp;
    capacity = nSize;
  }

  public synchronized void set(final int nIndex, final String theString) {
    strings[nIndex] = theString;
  }

  public synchronized int size() {
    return upperBound;
  }

  /**
   * Returns a new array of exactly size() elements.
   */
  public synchronized String[] toArray() {
    // Allocate dinamically the array
    String[] ret = new String[upperBound];
    for (int idx = 0; idx < upperBound; idx++) {
      ret[idx] = strings[idx];
    }
    return ret;
  }

  @Override
  public String toString() {
    // StringBuilder used to build the result string
    StringBuilder ret = new StringBuilder();

    // Scan the array
    for (int idx = 0; idx < upperBound; idx++) {
      ret.append(strings[idx] + "\n");
    }

    // Return the result
    return ret.toString();
  }
}
