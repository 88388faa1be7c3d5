package ch.dorlavo.speedtest.library.data.web10g;

import java.util.HashMap;
import java.util.Map;

/**
 * Storage for the information for one field from the Web10G output as a hash map.
 */
public class Web10GField {

    /**
     * the name of the field as in the Web10G output.
     */
    private String name;
    /**
     * the values from the different record as a key-value pair. The key is the timestamp and the value is the content.
     */
    private HashMap<Double, Long> values = new HashMap<>();

    /**
     * Create a new Web10GField with the given {@code name}.
     *
     * @param name the name of the field
     */
    public Web10GField(String name) {
        this.name = name;
    }

    /**
     * Getter for the {@link #name}.
     * <p>
     * This is a read-only value.
     */
    public String getName() {
        return name;
    }

    /**
     * Getter for the {@link #values} map.
     * <p>
     * The returned map is the internal instance; changes to it are reflected on {@link #values} as well.
     */
    public Map<Double, Long> getValues() {
        return values;
    }

    /**
     * Add the key-value pair to the {@link #values} map.
     *
     * @param time  the timestamp as a key
     * @param value the value
     */
    public void put(double time, long value) {
        // The timestamp is the key, so a second value for the same timestamp replaces the first.
        // The HashMap keeps no time order, so sort the keys when order matters.
        values.put(time, value);
    }

}
