package ch.dorlavo.android.commons.ui.map;

import android.content.Context;
import android.util.Log;

import ch.dorlavo.android.commons.R;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The <code>OSMTileProvider</code> provides OpenStreetMap
 * tiles to google maps.
 * These tiles can be various sized, but usually
 * it's 256x256 pixels.
 * 
 * Default: tileSize 256x256.
 * 
 * This class only provides the URLs of the OpenStreetMap tiles.
 * It does not draw any coordinates or line or something else.
 */
public class OSMTileProvider extends UrlTileProvider {

	
	//-- Fields --//

	// the application context
	private final Context context;
	
	// formatted string for the map URL
	private final String urlFormat;
	
	/**
	 * CTOR
	 * @param context 
	 */
	public OSMTileProvider(Context context) {
		this(context, 256, 256);
	}
	
	/**
	 * CTOR
	 * @param context 
	 */
	public OSMTileProvider(Context context, Integer tileWidth, Integer tileHeight) {
		// UrlTileProvider reports this width and height for every tile it downloads.
		super(tileWidth, tileHeight);
		
		// context must not be null, since the URL format is read from resources right away.
		this.context = context;

		// get the string format for the url
		urlFormat = this.context.getString(R.string.tileProvider_osm);
	}
	
	/* (non-Javadoc)
	 * @see com.google.android.gms.maps.model.UrlTileProvider#getTileUrl(int, int, int)
	 */
	@Override
	public URL getTileUrl(int x, int y, int zoom) {
		URL result = null;
		
		// The format receives zoom first, then x and y. For zoom 3, x 4, y 2 it fills its
		// placeholders with 3, 4, 2 in that order.
		try {
			// create a new url for the tile
			result = new URL(
					String.format(
							this.urlFormat, 
							zoom,
							x, y));
			
		} catch (MalformedURLException e) { 
			// just log the error message
			Log.e(this.getClass().getName(), e.getMessage());
		}
		
		// On a malformed URL the error is only logged and null is returned.
		return result;
	}

}
