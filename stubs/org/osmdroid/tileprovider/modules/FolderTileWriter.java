package org.osmdroid.tileprovider.modules;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.StreamUtils;

/**
 * Stands in for the TileWriter(File) of the changed osmdroid the map code was written for; stock
 * osmdroid 4.1 writes only below its fixed folder on external storage. This one saves each tile
 * below the given folder as the tile source's relative tile path plus ".tile", where
 * FolderMapTileProvider (with cache true) reads it.
 */
public class FolderTileWriter extends TileWriter {

	protected final File mFolder;

	public FolderTileWriter(File folder) {
		mFolder = folder;
	}

	@Override
	public boolean saveFile(ITileSource tileSource, MapTile tile, InputStream stream) {
		File file = new File(mFolder, tileSource.getTileRelativeFilenameString(tile) + TILE_PATH_EXTENSION);
		file.getParentFile().mkdirs();
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			StreamUtils.copy(stream, out);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			StreamUtils.closeStream(out);
		}
	}
}
