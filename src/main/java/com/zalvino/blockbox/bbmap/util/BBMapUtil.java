package com.zalvino.blockbox.bbmap.util;

import android.content.Context;

import com.zalvino.blockbox.bbcommon.log.BBLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BBMapUtil {
	protected static final String TAG = BBMapUtil.class.getSimpleName();
	
	/**
	 * Copy a map from the assets directory to the app data directory.
	 * @param filePathAndNameInAssetsFolder	name of this file in assets, including subfolder and extension, but not preceded by /
	 * @param applicationContext
	 * @return absolute path of the copied map file
	 * @throws Exception
	 */
	public static String copyMapFromAssets(String filePathAndNameInAssetsFolder, Context applicationContext) throws Exception{
		BBLog.debug(TAG, 10, "copyMapFromAssets called");
		// Splits on the last "." and last "/"; "maps/city.map" gives folder "maps", name "city",
		// extension "map". The path must contain both "/" and ".", or a substring call throws
		// StringIndexOutOfBoundsException.
		String mapFileExtension = filePathAndNameInAssetsFolder.substring(filePathAndNameInAssetsFolder.lastIndexOf(".")+1);
		String mapFileName = filePathAndNameInAssetsFolder.substring(filePathAndNameInAssetsFolder.lastIndexOf("/")+1,filePathAndNameInAssetsFolder.lastIndexOf("."));
		String assetsSubFolder = filePathAndNameInAssetsFolder.substring(0,filePathAndNameInAssetsFolder.lastIndexOf("/"));
		
		return copyMapFromAssets(assetsSubFolder,mapFileName,mapFileExtension,applicationContext);
	}
	
	/**
	 * Copy a map from the assets directory to the app data directory.
	 * @param assetsSubFolder		subfolder of assets folder containing the map
	 * @param mapFileName			name of the map file
	 * @param mapFileExtension		extension of the map file
	 * @param applicationContext
	 * @return absolute path of the copied map file
	 * @throws Exception
	 */
	public static String copyMapFromAssets(String assetsSubFolder, String mapFileName, String mapFileExtension, Context applicationContext) throws Exception{
		BBLog.debug(TAG, 10, "copyMapFromAssets called");
		File directory = applicationContext.getDir("", Context.MODE_PRIVATE);		
		if (!directory.exists()) {
			BBLog.debug(TAG, 3, "creating directory");
			directory.mkdirs();
		}
		File file = new File(directory, mapFileName + "." + mapFileExtension);
		// Any earlier copy is removed so the result always comes from the asset. A failed delete
		// is only logged; the FileOutputStream below truncates the file anyway.
		if (file.exists()) {
			boolean deleted = file.delete();
			if (!deleted) {
				BBLog.debug(TAG, 3, "unable to delete old map file");
			}
		}
		try {
			file.createNewFile();
			BBLog.debug(TAG, 3, "Created file " + file.getName());
			InputStream iStream = null;
			iStream = applicationContext.getAssets().open(assetsSubFolder+"/"+mapFileName + "." + mapFileExtension);
			FileOutputStream fOut = null;
			try {
				fOut = new FileOutputStream(file);
				int READ_BLOCK_SIZE = 1024;
				int len;
				// transfer bytes from in to out
				byte[] b = new byte[READ_BLOCK_SIZE];
				// read returns -1 at end of stream and may fill less than the 1024-byte block, so only
				// len bytes are written each pass.
				while ((len = iStream.read(b)) != -1) {
					fOut.write(b, 0, len);
				}
				fOut.flush();
			} finally {
				try {
					if (fOut != null) {
						fOut.close();
					}
				} finally {
					iStream.close();
				}
			}
		} catch (IOException e) {
			BBLog.error(TAG, "Error copying map file", e);
			throw e;
		} catch (Exception e) {
			BBLog.error(TAG, "Error copying map file", e);
			throw e;
		}
		return file.getAbsolutePath();
	}

}
