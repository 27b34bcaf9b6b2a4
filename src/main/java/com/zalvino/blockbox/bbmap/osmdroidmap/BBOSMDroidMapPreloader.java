/*
 * Downloads map tiles for a latitude/longitude box over a range of zoom levels from an online
 * osmdroid tile source, and stores them in a "tiles" folder under the app's files directory. The
 * static entry point creates a preloader and starts a DownloadingTask. That task counts the
 * expected tiles for progress, then walks each zoom level's tile rectangle with a two-tile margin
 * and calls loadTile for each tile. Progress goes to the callback every 20 tiles, and at the end
 * the callback learns whether any tile failed. mTileWriter and mTilePath are static and shared,
 * and loadTile relies on them, so getTileWriter has to run first; startPreload does that.
 * clearPreloadedTiles deletes the folder and resets both fields, so the next call rebuilds them.
 */
package com.zalvino.blockbox.bbmap.osmdroidmap;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;

import com.zalvino.blockbox.bbcommon.log.BBLog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.modules.FolderTileWriter;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.util.StreamUtils;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.MyMath;

public class BBOSMDroidMapPreloader {
	protected static final String TAG = BBOSMDroidMapPreloader.class.getSimpleName();
	static protected TileWriter mTileWriter;
	protected static BBOSMDroidMapPreloader mPreloader;
	protected static File mTilePath;
	
	/**
	 * Creates the shared writer lazily on first use with a non-null context. If the writer doesn't
	 * exist yet and the context is null, it returns null and leaves mTilePath unset.
	 */
	public static TileWriter getTileWriter(Context context)
	{
		if ((mTileWriter == null) && (context != null))
		{
			mTilePath = new File(context.getFilesDir(), "tiles");
			mTileWriter = new FolderTileWriter(mTilePath);
		}
		return mTileWriter;
	}
	public static void preloadMapTileForTileSource(
			Context context,
			MapTileProviderBase tileProvider, 
			double north,
			double east,
			double south,
			double west,
			int minZoom,
			int maxZoom,
			IBBMapBoxPreloadMapTileCallback callback)
	{
		// The new preloader is kept in a static field until the task's onPostExecute clears it.
		mPreloader = new BBOSMDroidMapPreloader();
		mPreloader.startPreload(context, tileProvider, north, east, south, west, minZoom, maxZoom, callback);
	}
	
	public static void clearPreloadedTiles(Context context)
	{
		if (context != null)
		{
			// Called so that mTilePath is set even if nothing has been preloaded since the last
			// clear; otherwise there would be no folder to delete.
			getTileWriter(context);
			DeleteRecursive(mTilePath);
			mTilePath = null;
			mTileWriter = null;
		}
	}
	
	/**
	 * Deletes depth-first, because File.delete cannot remove a directory that still has entries.
	 * The result of each delete is ignored.
	 */
	protected static void DeleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	        	DeleteRecursive(child);
	    fileOrDirectory.delete();
	}

	
	public void startPreload( Context context, 
			MapTileProviderBase tileProvider,
			double north,
			double east,
			double south,
			double west,
			int minZoom,
			int maxZoom,
			IBBMapBoxPreloadMapTileCallback callback)
	{
		getTileWriter(context);
		// BoundingBoxE6 keeps the degrees as integer micro-degrees; the code below multiplies by
		// 1E-6 to convert them back.
		BoundingBoxE6 bb = new BoundingBoxE6(north, east, south, west);
		new DownloadingTask(context, tileProvider, bb, minZoom, maxZoom, callback).execute();
	}

	/**
	 * Counts tiles with the same two-tile margin that downloadArea walks, so progress can reach 1.
	 * Wrapped margin tiles are counted again even when they repeat. Example: at zoom 0 both
	 * corners map to tile (0,0), so the level counts 5 × 5 = 25 tiles.
	 */
	public static int possibleTilesInArea(BoundingBoxE6 bb, int zoomMin, int zoomMax) {

		int total = 0;
		for (int zoomLevel = zoomMin; zoomLevel <= zoomMax; zoomLevel++) {
			Point lowerRight = getMapTileFromCoordinates(bb.getLatSouthE6()*1E-6, bb.getLonEastE6()*1E-6, zoomLevel);
			Point upperLeft =  getMapTileFromCoordinates(bb.getLatNorthE6()*1E-6, bb.getLonWestE6()*1E-6, zoomLevel);
			
			// The width is (lowerRight + 2) − (upperLeft − 2) + 1, which is the corner span plus
			// 5.
			int y = lowerRight.y+2 - (upperLeft.y-2) + 1;
			int x = lowerRight.x+2 - (upperLeft.x-2) + 1;
			int nbTilesForZoomLevel = x * y;
			total += nbTilesForZoomLevel;
		}
		return total;
	}

	/**
	 * Web Mercator tile numbering: x scales longitude linearly, and y uses the Mercator latitude
	 * projection. Example: lat 0, lon 0 at zoom 1 gives x = floor(180/360 × 2) = 1 and y =
	 * floor((1 − log(1)/π)/2 × 2) = 1, so tile (1,1). Inputs are not clamped.
	 */
	public static Point getMapTileFromCoordinates(final double aLat, final double aLon, final int zoom) {
		int xtile = (int)Math.floor( (aLon + 180) / 360 * (1<<zoom) ) ;
		int ytile = (int)Math.floor( (1 - Math.log(Math.tan(aLat * Math.PI / 180) + 1 / Math.cos(aLat * Math.PI / 180)) / Math.PI) / 2	* (1<<zoom) ) ;

		return new Point(xtile, ytile);
	}

	/**
	 * Inner, non-static class, so it can call loadTile on the preloader that created it and write
	 * through the shared tile writer.
	 */
	protected class DownloadingTask extends AsyncTask<Object, Integer, Integer>
	{
		protected BoundingBoxE6 mBoundingBox;
		protected int mTotalTileCount;
		protected int mZoomMin;
		protected int mZoomMax;
		protected IBBMapBoxPreloadMapTileCallback mCallback;
		protected MapTileProviderBase mTileProvider;
		protected Context mContext;
		
		public DownloadingTask( Context context, 
				MapTileProviderBase tileProvider, 
				BoundingBoxE6 aBoundingBox,
				int aZoomMin,
				int aZoomMax,
				IBBMapBoxPreloadMapTileCallback callback)
		{
			super();
			mContext = context;
			mBoundingBox = aBoundingBox;
			mZoomMin = aZoomMin;
			mZoomMax = aZoomMax;
			mCallback = callback;
			mTileProvider = tileProvider;
        }

		@Override
		protected void onPreExecute() {
			// total tile count over all zoom levels, used for progress
			mTotalTileCount = possibleTilesInArea(mBoundingBox, mZoomMin, mZoomMax);
			if (mCallback != null)
			{
				mCallback.onPreloadStarted();
			}
		}

		@Override
		protected void onPostExecute(Integer errors) {
			if (mCallback != null)
			{
				// Passes true when at least one tile failed to download or save.
				mCallback.onPreloadFinished(errors != 0);
			}
			BBOSMDroidMapPreloader.mPreloader = null;
		} 

		@Override
		protected void onProgressUpdate(Integer... count) {
			// count[0] is the running tile counter; the zoom level that is also published is not
			// used here.
			float progressFraction = (float)count[0] / mTotalTileCount;

			if (mCallback != null)
			{
				mCallback.onPreloadProgressChanged(progressFraction);
			}
		}

		@Override
		protected Integer doInBackground(Object... params) {
			return downloadArea();
		}
		
	    protected int downloadArea() {
	  		// Only online sources can build tile URLs. Any other source is logged and returns 0
	  		// errors, so the callback reports success without downloading anything.
	  		if ((mTileProvider.getTileSource() instanceof OnlineTileSourceBase) == true)
			{	
	  			OnlineTileSourceBase tileSource = (OnlineTileSourceBase)mTileProvider.getTileSource();
	  			int errors = 0;
	  			int tileCounter = 0;
	  			for (int zoomLevel = mZoomMin; zoomLevel <= mZoomMax; zoomLevel++) {
	  				// lower right tile (SE) and upper left tile (NW); tiles are loaded with a margin of two tiles
	  				Point lowerRight = getMapTileFromCoordinates(mBoundingBox.getLatSouthE6()*1E-6, mBoundingBox.getLonEastE6()*1E-6, zoomLevel);
	  				Point upperLeft =  getMapTileFromCoordinates(mBoundingBox.getLatNorthE6()*1E-6, mBoundingBox.getLonWestE6()*1E-6, zoomLevel);

	  				// At zoom z there are 2^z tiles per axis. The margin can step outside that
	  				// range, so the mod below wraps indices around. Example: at zoom 2, x = −1
	  				// becomes 3.
	  				final int mapTileUpperBound = 1 << zoomLevel;
	  				for (int y = upperLeft.y-2; y <= lowerRight.y+2; y++) {
	  					for (int x = upperLeft.x-2; x <= lowerRight.x+2; x++) {

	  						int tileY = MyMath.mod(y, mapTileUpperBound);
	  						int tileX = MyMath.mod(x, mapTileUpperBound);
	  						MapTile tile = new MapTile(zoomLevel,  tileX, tileY);

	  						boolean ok = BBOSMDroidMapPreloader.this.loadTile(tileSource, tile);
	  						if (ok == false)
	  						{
	  							errors++;
	  						}      	

	  						tileCounter++;
	  						// Cancellation is checked and progress is published only on every 20th
	  						// tile. A cancel can therefore take up to 20 more downloads to take
	  						// effect, and the counts after the last multiple of 20 are never
	  						// published.
	  						if (tileCounter % 20 == 0) {
	  							if (isCancelled()) {
	  								return errors;
	  							}
	  							publishProgress(tileCounter, zoomLevel);
	  						}
	  					}
	  				}
	  			}
	  			return errors;
			}
			else
			{
				BBLog.error(TAG, "TileSource is not an online tile source");
				return 0;
			}
	    }
	    
	}
		
  /**
   * loadTile's "already stored" check depends on this path: the tile's relative name plus ".tile"
   * under mTilePath.
   */
  public File getFileName(ITileSource aTileSource, MapTile tile) {
  	return new File(mTilePath, aTileSource.getTileRelativeFilenameString(tile) + ".tile");
	}
  
	/**
	 * Returns true if the tile file already exists or was downloaded and saved. It returns false
	 * on a non-200 status, a missing body, a failed save or any thrown error, and logs each of
	 * those cases.
	 */
	public boolean loadTile(OnlineTileSourceBase aTileSource, MapTile tile) {
    // skip the download if the tile is already stored
		File file = getFileName(aTileSource, tile);
		if (file.exists())
		{
			return true;
		}
		
    InputStream in = null;
    OutputStream out = null;
    HttpClient client = null;
    try {
			final String tileURLString = aTileSource.getTileURLString(tile);

			// A fresh HTTP client is created for each tile and shut down in the finally block.
			client = new DefaultHttpClient();
			final HttpUriRequest request = new HttpGet(tileURLString);
			final HttpResponse response = client.execute(request);

			// Check to see if we got success
			final StatusLine line = response.getStatusLine();
			if (line.getStatusCode() != 200) {
				BBLog.error(TAG, "Problem downloading MapTile: " + tile + " HTTP response: " + line);
				return false;
			}

			final HttpEntity entity = response.getEntity();
			if (entity == null) {
				BBLog.error(TAG, "No content downloading MapTile: " + tile);
				return false;
			}

			in = entity.getContent();
			// The whole response body is buffered in memory before it is handed to the writer as a
			// byte stream.
			ByteArrayOutputStream dataStream= new ByteArrayOutputStream();
			out = new BufferedOutputStream(dataStream, 8192);
			StreamUtils.copy(in, out);
			out.flush();
			byte[] data = dataStream.toByteArray();
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			
      	if (!mTileWriter.saveFile(aTileSource, tile, byteStream)) {
      		BBLog.error(TAG, "Could not save MapTile: " + tile);
      		return false;
      	}
        byteStream.reset();
		} catch (final UnknownHostException e) {
			BBLog.error(TAG, "UnknownHostException downloading MapTile: " + tile + " : " + e);
			return false;
		} catch (final FileNotFoundException e) {
			BBLog.error(TAG, "Tile not found: " + tile + " : " + e);
			return false;
		} catch (final IOException e) {
			BBLog.error(TAG, "IOException downloading MapTile: " + tile + " : " + e);
			return false;
		} catch (final Throwable e) {
			BBLog.error(TAG, "Error downloading MapTile: " + tile, e);
			return false;
		} finally {
			// Runs on every path, including the early returns, so streams are closed and the
			// client's connections are released each time.
			StreamUtils.closeStream(in);
			StreamUtils.closeStream(out);
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}

		return true;
	}
  

	
}
