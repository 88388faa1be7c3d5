/*
 * Lists custom tile sources, each pairing a tile provider class with a maximum zoom level, and
 * builds a provider instance from that class by reflection.
 */
package ch.dorlavo.android.commons.ui.map;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.TileProvider;

import java.lang.reflect.InvocationTargetException;

/**
 * Enum that helps to deal with custom tile providers.
 *
 */
public class CustomMapType {

    public enum CustomTileProviderEnum {
        /**
         * The only constant; its provider class must have a public constructor that takes a
         * Context.
         */
        OSM(OSMCachedTileProvider.class, 18);

        private final Class<? extends TileProvider> tileProviderClass;
        private final int maxZoomLevel;

        CustomTileProviderEnum(Class<? extends TileProvider> tileProviderClass, int maxZoomLevel) {
            this.tileProviderClass = tileProviderClass;
            this.maxZoomLevel = maxZoomLevel;
        }

        public int getMaxZoomLevel() {
            return maxZoomLevel;
        }

        public TileProvider createTileProvider(Context context) {
            try {
                // Calls that one-argument constructor. If the constructor is missing, the class is
                // inaccessible or abstract, or the constructor throws, the error is logged and
                // null is returned, so callers must check the result.
                return tileProviderClass.getConstructor(Context.class).newInstance(context);
            } catch (NoSuchMethodException e) {
                Log.e(getClass().getName(), "#createTileProvider" + e.getMessage(), e);
            } catch (IllegalArgumentException e) {
                Log.e(getClass().getName(), "#createTileProvider" + e.getMessage(), e);
            } catch (InstantiationException e) {
                Log.e(getClass().getName(), "#createTileProvider" + e.getMessage(), e);
            } catch (IllegalAccessException e) {
                Log.e(getClass().getName(), "#createTileProvider" + e.getMessage(), e);
            } catch (InvocationTargetException e) {
                Log.e(getClass().getName(), "#createTileProvider" + e.getMessage(), e);
            }
            return null;
        }
    }
}
