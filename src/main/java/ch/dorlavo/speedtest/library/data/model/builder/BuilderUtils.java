package ch.dorlavo.speedtest.library.data.model.builder;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Utility class with methods needed multiple times within the builder for data
 * model classes.
 * 
 */
public class BuilderUtils {

	private BuilderUtils() {
	}

	/**
	 * Creates a String for a stream transferred bytes containing a value for
	 * every interval with the interval ending before each entry in the given
	 * set.
	 * 
	 * @param bytes
	 *            A Set of Entries with the transfer end time as key and
	 *            transferred bytes as value.
	 * @param interval
	 *            The interval that was used to record transferred bytes.
	 * @return A String of comma-separated values with an entry for each
	 *         interval.
	 */
	public static String createStreamBytesString(Set<Map.Entry<Long, Long>> bytes,
			long interval) {
		StringBuilder valueBuilder = new StringBuilder();
		TreeMap<Long, Long> filledMap = new TreeMap<Long, Long>();
		int intervalCounter = 1;
		long intervalSum = 0;
		
		// Entries must come in ascending time order. Each value goes to the interval whose end is
		// the first multiple of interval at or above its key. A key equal to a boundary still
		// counts toward the interval ending there.
		for (Map.Entry<Long, Long> entry : bytes) {
			// An interval's sum is written only when an entry past its end appears. For example,
			// interval 1000 and entries (500,10), (900,5), (2500,7) give "15,0".
			if (entry.getKey() > interval * intervalCounter) {
				filledMap.put(interval * intervalCounter, intervalSum);
				intervalSum = entry.getValue();
				intervalCounter++;
				// Intervals that no entry reaches are written as 0, so each position in the string
				// stays one interval wide.
				while (entry.getKey() > interval * intervalCounter) {
					filledMap.put(interval * intervalCounter, 0L);
					intervalCounter++;
				}
			} else {
				intervalSum += entry.getValue();
			}
		}
		
		for (Map.Entry<Long, Long> entry : filledMap.entrySet()) {
			valueBuilder.append(entry.getValue());
			valueBuilder.append(",");
		}
		
		if (valueBuilder.length() > 0)
			valueBuilder.deleteCharAt(valueBuilder.length() - 1);
		
		return valueBuilder.toString();
	}
	
}
