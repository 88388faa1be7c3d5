/*
 * Stores strings in a growable array: add writes to the next free slot and enlarges the backing
 * array by growthFactor when it is full, while toArray copies out only the filled part.
 */
package ch.dorlavo.speedtest.library.measurement.utils.os;

import java.io.Serializable;

/**
 * a simple Vector of Strings. The implementation is
 * synchronized.
 */
public class StringArray implements Serializable {
	protected String[] elements = null;
	protected int size = 0;
	protected int capacity = 10;
	protected int initialCapacity = capacity;
	protected float growthFactor = 1.5f;

	public StringArray() {
		elements = new String[capacity];
	}

	/**
	 * Copies every existing slot into the larger array; callers pass a size above the current
	 * capacity.
	 */
	private synchronized void grow(final int newCapacity) {
		String newelements[] = new String[newCapacity];

		for (int i = 0; i < elements.length; i++) {
			newelements[i] = elements[i];
		}
		elements = newelements;
		capacity = newCapacity;
	}

	public final synchronized void add(final String s) {
		if (size == capacity) {
			// Starting from capacity 10 the array grows to 15, then 22 (22.5 truncated), then 33.
			grow((int) (capacity * growthFactor));
		}
		elements[size++] = s;
	}

	public final synchronized String[] toArray() {
		String result[] = new String[size];

		for (int i = 0; i < size; i++) {
			result[i] = elements[i];
		}
		return result;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < size; i++) {
			sb.append(elements[i] + "\n");
		}
		return sb.toString();
	}

}
