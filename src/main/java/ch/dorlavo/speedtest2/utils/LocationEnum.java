package ch.dorlavo.speedtest2.utils;

import android.content.Context;

import ch.dorlavo.speedtest.R;

/**
 * Location enum for location related windows.
 */
public enum LocationEnum {
    //@formatter:off
    INDOOR("Indoor", R.string.Indoor),
    OUTDOOR("Outdoor", R.string.Outdoor),
    TRAIN("Train", R.string.Train),
    CAR("Car", R.string.Car),
    OTHER("Other", R.string.Other);
    //@formatter:on

    private final String key;
    private final int labelResource;

    private LocationEnum( final String key, final int labelResource ) {
        this.key = key;
        this.labelResource = labelResource;
    }

    /**
     * Returns the key of the given location enum.
     *
     * @return key of the location enum
     */
    public String getKey() {
        return key;
    }

    /**
     * Returns the label resource, which have to be translated
     *
     * @return the label resource
     */
    public int getLabelResource() {
        return labelResource;
    }

    /**
     * Provides String label for given location enumeration.
     *
     * @param c execution context
     * @return label for given location enumeration.
     */
    public String getLabel( Context c ) {
        return c.getString(labelResource);
    }

    /**
     * Matching is exact and case-sensitive, for example "Car" but not "car". An unknown key or a
     * null key returns null.
     */
    public static LocationEnum fromKey( String key ) {
        for (LocationEnum location : LocationEnum.values()) {
            if (location.key.equals(key)) {
                return location;
            }

        }
        return null;
    }
}
