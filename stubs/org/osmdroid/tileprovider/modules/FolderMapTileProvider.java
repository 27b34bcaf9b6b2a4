package org.osmdroid.tileprovider.modules;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase.LowMemoryException;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.tileprovider.util.StreamUtils;

/**
 * Stands in for the MapTileFilesystemProvider(IRegisterReceiver, ITileSource, File, boolean) of the
 * changed osmdroid the map code was written for; stock osmdroid 4.1 reads only below its fixed
 * folder on external storage. This one reads the tiles below the given folder: with cache true
 * the ".tile" files that FolderTileWriter saved, with cache false a plain z/x/y tile set, which
 * may lie in the app's assets (a "file:///android_asset/..." folder).
 */
public class FolderMapTileProvider extends MapTileFileStorageProviderBase {

	protected static final String ASSETS = "file:/android_asset/";

	protected final IRegisterReceiver mRegisterReceiver;
	protected final File mFolder;
	protected final boolean mCache;
	protected ITileSource mTileSource;

	public FolderMapTileProvider(IRegisterReceiver registerReceiver, ITileSource tileSource, File folder, boolean cache) {
		super(registerReceiver, NUMBER_OF_TILE_FILESYSTEM_THREADS, TILE_FILESYSTEM_MAXIMUM_QUEUE_SIZE);
		mRegisterReceiver = registerReceiver;
		mTileSource = tileSource;
		mFolder = folder;
		mCache = cache;
	}

	protected InputStream open(String path) throws Exception {
		if (!path.startsWith(ASSETS)) {
			return new FileInputStream(path);
		}
		// osmdroid's SimpleRegisterReceiver holds the app's context, whose assets hold the tiles
		Field context = SimpleRegisterReceiver.class.getDeclaredField("mContext");
		context.setAccessible(true);
		return ((Context) context.get(mRegisterReceiver)).getAssets().open(path.substring(ASSETS.length()));
	}

	@Override
	protected Runnable getTileLoader() {
		return new TileLoader() {
			@Override
			protected Drawable loadTile(MapTileRequestState state) throws CantContinueException {
				String path = new File(mFolder, mTileSource.getTileRelativeFilenameString(state.getMapTile())
						+ (mCache ? TILE_PATH_EXTENSION : "")).getPath();
				InputStream in = null;
				try {
					in = open(path);
					return mTileSource.getDrawable(in);
				} catch (LowMemoryException e) {
					throw new CantContinueException(e);
				} catch (Exception e) {
					// no such tile
					return null;
				} finally {
					StreamUtils.closeStream(in);
				}
			}
		};
	}

	@Override
	public boolean getUsesDataConnection() {
		return false;
	}

	@Override
	protected String getName() {
		return "Folder Provider";
	}

	@Override
	protected String getThreadGroupName() {
		return "folder";
	}

	@Override
	public int getMinimumZoomLevel() {
		return mTileSource.getMinimumZoomLevel();
	}

	@Override
	public int getMaximumZoomLevel() {
		return mTileSource.getMaximumZoomLevel();
	}

	@Override
	public void setTileSource(ITileSource tileSource) {
		mTileSource = tileSource;
	}
}
