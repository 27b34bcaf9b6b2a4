package org.osmdroid.tileprovider.modules;

import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Stands in for the MapTileDownloader of the changed osmdroid the map code was written for, which
 * hands each downloaded tile on to the map; stock osmdroid 4.1's drops it and leaves a filesystem
 * provider to read it back from the cache, so a map without caching showed no tiles. Downloaded
 * tiles are still saved through the tile writer.
 */
public class ShowingMapTileDownloader extends MapTileDownloader {

	public ShowingMapTileDownloader(ITileSource tileSource, IFilesystemCache filesystemCache, INetworkAvailablityCheck networkAvailablityCheck) {
		super(tileSource, filesystemCache, networkAvailablityCheck);
	}

	@Override
	protected Runnable getTileLoader() {
		return new TileLoader() {
			@Override
			protected void tileLoaded(MapTileRequestState state, Drawable drawable) {
				removeTileFromQueues(state.getMapTile());
				state.getCallback().mapTileRequestCompleted(state, drawable);
			}
		};
	}
}
