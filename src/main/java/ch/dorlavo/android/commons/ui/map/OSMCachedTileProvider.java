package ch.dorlavo.android.commons.ui.map;

import android.content.Context;

import ch.dorlavo.android.commons.R;
import ch.dorlavo.android.commons.utils.Utils;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The <code>OSMCachedTileProvider</code> provides cached
 * OpenStreetMap tiles to google maps.
 * These tiles can be various sized, but usually
 * it's 256x256 pixels.
 * 
 * Default: tileSize 256x256, cache enabled.
 * 
 * This class has only simple caching and provides the OpenStreetMap
 * tiles. This class does not draw any coordinates or line or something else.
 */
public class OSMCachedTileProvider implements TileProvider {

	// image sizes (in pixels)
	private final int tileWidth, tileHeight;
	
	// the providers
	private final OSMTileProvider osmProvider;
	
	// the application context
	private final Context context;
	
	// caching enabled?
	private boolean cacheEnabled = true;
	
	/**
	 * CTOR
	 * @param context 
	 */
	public OSMCachedTileProvider(Context context) {
		// Falls back to 256x256 tiles, the size the fallback tile always reports.
		this(context, 256, 256);
	}
	
	/**
	 * CTOR
	 * @param context 
	 */
	public OSMCachedTileProvider(Context context, Integer tileWidth, Integer tileHeight) {
		this.context = context;
		// tileWidth and tileHeight must not be null, because unboxing them throws
		// NullPointerException.
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		
		// The network provider uses the same tile size passed to this provider.
		this.osmProvider = new OSMTileProvider(this.context, this.tileWidth, this.tileHeight);
	}
	

	@Override
	public Tile getTile(int x, int y, int zoom) {
		Tile result = null;
		
		// trying to load cached data, if caching is enabled
		if (this.cacheEnabled) {
			result = this.loadCachedTile(x, y, zoom);
		}
		

		// if no valid result was found in cache, try to load
		// tile from OSM
		if (result == null || NO_TILE.equals(result)) {
			// Reached when caching is off, no cached file exists or it is too old. NO_TILE from
			// the cache counts as a miss, just like null.
			result = this.osmProvider.getTile(x, y, zoom);
			
			// OSM tile loaded, and caching enabled?
			if (result != null && !NO_TILE.equals(result)) {
				// store the loaded tile in cache
				if (this.cacheEnabled) {
					this.storeTile(x, y, zoom, result);
				}
				
			} else {
				// use the fallback tile
				result = this.loadFallbackTile();
			}
		}
		
		// getTile never returns null; the map gets NO_TILE instead.
		return (result == null) ? NO_TILE : result;
	}
	
	

	/**
	 * stores a tile in the cache
	 * @param x
	 * @param y
	 * @param zoom
	 * @param tile
	 */
	private void storeTile(int x, int y, int zoom, Tile tile) {
		if (this.context == null) {
			return;
		}
		
		// NO_TILE and tiles without data are never written, so the cache only holds real
		// downloaded images.
		if (tile == null || tile.data == null || NO_TILE.equals(tile)) {
			return;
		}
		
		// get the directory to store the file
		File dir = Utils.getCacheDirectory(this.context);
		if (dir == null) {
			return;
		}
						
		// try to get the file name
		File f = new File(
				dir, 
				this.context.getString(
						R.string.tileProvider_cache_format,
						101,  
						x, y, zoom, tile.width, tile.height));
		
		// try to get the directory, and create it
		// if necessary
		File cacheDir = f.getParentFile();
		// Read as (cacheDir != null && cacheDir.isDirectory()) || cacheDir.mkdirs(), so mkdirs
		// only runs when the directory is not already there.
		if (cacheDir != null && cacheDir.isDirectory() || cacheDir.mkdirs()) {
			if (f.isFile()) {
				// An old file that can't be deleted is left in place and the new tile is not
				// written.
				if (!f.delete()) {
					return;
				}
			}
			
			// write tile data
			FileOutputStream os = null;
			try
			{
				os = new FileOutputStream(f);
				os.write(tile.data);
				os.flush();
			}
			catch (IOException e)
			{
				// A write failure is logged and the partial file removed. getTile still returns
				// the tile it just downloaded.
				android.util.Log.e(this.getClass().getName(), "Can't store tile data to file " + f.getName() + ": " + e.getMessage(), e);
				f.delete();
			}
			finally
			{
				try
				{
					if (os != null){
						os.close();
					}
				}
				catch (Exception e)
				{
					// do nothing...
				}
			}
		}
		
	}
	
	/**
	 * loading a tile from cache
	 * @param x
	 * @param y
	 * @param zoom
	 * @return
	 */
	private Tile loadCachedTile(int x, int y, int zoom) {
		if (this.context == null) {
			return NO_TILE;
		}
		
		// get the directory of the stored file
		File dir = Utils.getCacheDirectory(this.context);
		if (dir == null || !dir.isDirectory()) {
			return NO_TILE;
		}
		
		// try to get the file name
		File f = new File(
				dir, 
				this.context.getString(
						R.string.tileProvider_cache_format,
						101, 
						x, y, zoom, 
						this.tileWidth, this.tileHeight));
		
		// try to get the directory
		File cacheDir = f.getParentFile();
		if (cacheDir == null || !cacheDir.isDirectory()) {
			return NO_TILE;
		}
		
		// no cached file for this tile
		if (!f.isFile()) {
			// Every miss returns NO_TILE, which makes getTile fall through to the network.
			return NO_TILE;
		}
		
		// get the age of the cached file
		long diffMillis = System.currentTimeMillis() - f.lastModified();
		
		// ignore cache files that are a week old or older
		if (diffMillis >= 7L * 24 * 60 * 60 * 1000) {
			// 7L * 24 * 60 * 60 * 1000 = 604,800,000 ms, computed in long. If the clock was set
			// back, the difference is negative and the file counts as fresh.
			return NO_TILE;
		}
		
		// read the tile data
		InputStream is = null;
		try
		{
			is = new FileInputStream(f);
			// load tile data
			byte[] tileData = this.readStream(is);
			if (tileData == null) {
				return NO_TILE;
			}
			
			// Cached tiles are reported with the size the constructor received.
			return new Tile(this.tileWidth, this.tileHeight, tileData);
			
		}
		catch (IOException e)
		{
			android.util.Log.e(this.getClass().getName(), "Can't read tile data: " + e.getMessage(), e);
			return NO_TILE;
		}
		finally
		{
			try
			{
				if (is != null){
					is.close();
				}
			}
			catch (Exception e)
			{
				// do nothing...
			}
		}
	}
	
	/**
	 * loading the fallback tile
	 * from assets
	 * @return
	 */
	private Tile loadFallbackTile() {
		// The fallback image is an asset whose file name comes from a string resource.
		if (this.context == null) {
			return NO_TILE;
		}
		
		InputStream is = null;
		try
		{
			is = this.context.getAssets().open(this.context.getString(R.string.tileProvider_NO_TILE));
			// load tile data
			byte[] tileData = this.readStream(is);
			if (tileData == null) {
				return NO_TILE;
			}
			
			// The fallback tile is always reported as 256x256.
			return new Tile(256, 256, tileData);
			
		}
		catch (IOException e)
		{
			android.util.Log.e(this.getClass().getName(), "Can't read tile data: " + e.getMessage(), e);
			return NO_TILE;
		}
		finally
		{
			try
			{
				if (is != null){
					is.close();
				}
			}
			catch (Exception e)
			{
				// do nothing...
			}
		}
	}
	

	/**
	 * reading binary data from input stream
	 * @param is
	 * @return
	 */
	private byte[] readStream(InputStream is) {
		if (is == null) {
			// A null stream is handled like a read failure, and callers turn null into NO_TILE.
			return null;
		}
		
		
		// read data stream
		ByteArrayOutputStream baos = null;
		try
		{
			baos = new ByteArrayOutputStream();
			// Reads in 16 KiB (16,384 byte) chunks. The output stream grows as needed, so tiles
			// larger than the buffer are fine.
			byte[] buffer = new byte[BUFFER_SIZE];
			int bytesRead;
			// read the raw data from the inputstream
			while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
				baos.write(buffer, 0, bytesRead);
			}
			
			// transform the data into a byte array
			baos.flush();
			return baos.toByteArray();
			
		}
		catch (IOException e)
		{
			android.util.Log.e(this.getClass().getName(), "Can't read tile data: " + e.getMessage(), e);
			return null;

		}
		catch (OutOfMemoryError e)
		{
			// Running out of memory on a large file is treated as a read failure rather than
			// propagated.
			android.util.Log.e(this.getClass().getName(), "Can't read tile data: " + e.getMessage(), e);
			return null;
		}
		finally
		{
			
			try
			{
				if (baos != null) {
					// Closing a ByteArrayOutputStream has no effect. The input stream is closed by
					// the caller.
					baos.close();
				}
			}
			catch (Exception e)
			{
				// do nothing...
			}
		}
	}
	
	/**
	 * clears the OSM cache
	 * @param context
	 */
	public static void clearCache(Context context) {
		if (context == null) {
			return;
		}
		
		// get the directory to clear
		File dir = Utils.getCacheDirectory(context);
		if (dir == null || !dir.isDirectory()) {
			return;
		}
						
		// build wildcard cache path
		File f = new File(
				dir, 
				context.getString(
						R.string.tileProvider_cache_format,
						101,
						0, 0, 0, 256, 256));
		
		// get the path
		File cachePath = f.getParentFile();
		// Placeholder coordinates are used only to locate the parent folder. Every file in that
		// folder is deleted, tile or not.
		if (cachePath == null || !cachePath.isDirectory()) {
			return;
		}
		
		// clear the files
		File[] files = cachePath.listFiles();
		for (File file : files) {
			// delete cached file
			file.delete();
		}
		
	}
	
	// //////////////////////////////////////////////////////////////////////////////	
	//
	// CONSTANTS
	//
	// //////////////////////////////////////////////////////////////////////////////
	
	private static final int BUFFER_SIZE = 16 * 1024; 
	
}
