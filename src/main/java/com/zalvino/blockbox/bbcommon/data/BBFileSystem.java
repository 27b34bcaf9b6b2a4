package com.zalvino.blockbox.bbcommon.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.zalvino.blockbox.bbcommon.log.BBLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;

// Manage files and folder in the file system.
public class BBFileSystem {

	// Debugging
    protected static final String TAG = BBFileSystem.class.getSimpleName();
	
    // Gets the local file storage folder of the application
    public static String getFilePathFiles(Context context) {
		return context.getFilesDir().getAbsolutePath();
    }

    // Gets the external storage folder of the application
    public static String getFilePathExternalFiles(Context context) {
		// getExternalFilesDir returns null when external storage is not mounted, so this call then
		// throws NullPointerException.
		return context.getExternalFilesDir(null).getAbsolutePath();
    }
    
    // Gets the shared external storage directory
    public static String getFilePathExternalStorage() {
    	return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
    
    // Gets the data storage directory
    public static String getFilePathData() {
    	return Environment.getDataDirectory().getAbsolutePath();
    }

    
    // Gets the file from data storage (not existance check)
    public static File getFileFromInternalStorage(Context context, String filePath)
    {
    	return getFileFromInternalStorage(context, filePath, false);
    }
    // Gether the file from data storage (optional check of existance)
    public static File getFileFromInternalStorage(Context context, String filePath, boolean checkExistance)
    {
		// filePath is taken as relative to the app's private files folder, because it is appended
		// after a "/".
		File file = new File(context.getFilesDir().getAbsolutePath() + "/" + filePath);
		// Same as "!checkExistance || file.exists()". Without the check a File is returned even
		// when nothing is on disk; null comes back only when the check is asked for and fails.
		if ((checkExistance && file.exists()) || !checkExistance) {
			return file;
		}
		
		return null;
    }
    
    // Gets the file from cache storage (not existance check)
    public static File getFileFromCacheStorage(Context context, String filePath) {
    	return getFileFromCacheStorage(context, filePath, false);
    }
    // Gets the file from cache storage (optional check of existance)
    public static File getFileFromCacheStorage(Context context, String filePath, boolean checkExistance)
    {
		// filePath is relative to the cache folder, which the system may clear, so callers must
		// handle a missing file.
		File file = new File(context.getCacheDir().getAbsolutePath() + "/" + filePath);
		if ((checkExistance && file.exists()) || !checkExistance) {
			return file;
		}
		
		return null;
    }

    // Gets the file from external storage (no existance check / default external storage type)
    public static File getFileFromExternalStorage(Context context, String filePath)
    {
        return getFileFromExternalStorage(context, filePath, null, false);
    }
    // Gets the file from external storage (no existance check / specific external storage type)
    public static File getFileFromExternalStorage(Context context, String filePath, String type)
    {
        return getFileFromExternalStorage(context, filePath, type, false);
    }
    // Gets the file from external storage (with existance check / default external storage type)
    public static File getFileFromExternalStorage(Context context, String filePath, boolean checkExistance)
    {
    	return getFileFromExternalStorage(context, filePath, null, checkExistance);
    }
    // Gets the file from external storage (with existance check / specific external storage type)
    public static File getFileFromExternalStorage(Context context, String filePath, String type, boolean checkExistance)
    {
        // Returns null whenever storage is neither mounted nor mounted read-only, whatever
        // checkExistance says.
        if (BBFileSystem.isExternalStorageAvailable()) {
            // A null type selects the app's root external folder; otherwise a subfolder such as
            // Environment.DIRECTORY_PICTURES is used.
            File file = new File(context.getExternalFilesDir(type).getAbsolutePath() + "/" + filePath);
            if ((checkExistance && file.exists()) || !checkExistance) {
                return file;
            }
        }
        
        return null;
    }

    // Determines if external storage is available (read-only or writable)
	public static boolean isExternalStorageAvailable()
	{
	    boolean externalStorageAvailable;
	    
	    String state = Environment.getExternalStorageState();
	    // A read-only mount counts as available, so readers pass here but writers must also call
	    // isExternalStorageWritable.
	    if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        externalStorageAvailable = true;
	    } else {
	        externalStorageAvailable = false;
	    }
	    
	    return externalStorageAvailable;
	}
	
	// Determines if external storage is available and writeable
	public static boolean isExternalStorageWritable()
	{
	    boolean externalStorageWriteable;
	    
	    String state = Environment.getExternalStorageState();
	    // Only a read-write mount qualifies; MEDIA_MOUNTED_READ_ONLY returns false.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        externalStorageWriteable = true;
	    } else {
	        externalStorageWriteable = false;
	    }
	    
	    return externalStorageWriteable;
	}

	
	// Reads a file from internal storage 
	public static InputStream readFileFromInternalStorage(Context context, String filePath) throws FileNotFoundException
	{
		// A null result means the file does not exist; the caller gets null instead of an
		// exception.
		File file = getFileFromInternalStorage(context, filePath, true);
		if (file != null) {
			return readFileFromStorage(file);
		}
		
		return null;
	}
	
	// Reads a file from cache storage
	public static InputStream readFileFromCacheStorage(Context context, String filePath) throws FileNotFoundException
	{
		File file = getFileFromCacheStorage(context, filePath, true);
		if (file != null) {
			return readFileFromStorage(file);
		}
		
		return null;
	}
	
	// Reads a file from external storage (default external storage type)
	public static InputStream readFileFromExternalStorage(Context context, String filePath) throws FileNotFoundException
	{
		File file = getFileFromExternalStorage(context, filePath, true);
		if (file != null) {
			return readFileFromStorage(file);
		}
		
		return null;
	}

    // Reads a file from external storage (specific external storage type)
    public static InputStream readFileFromExternalStorage(Context context, String filePath, String type) throws FileNotFoundException
    {
        File file = getFileFromExternalStorage(context, filePath, type, true);
        if (file != null) {
            return readFileFromStorage(file);
        }
        
        return null;
    }

	// Reads a file from storage
	public static InputStream readFileFromStorage(File file)
	{
		InputStream is = null;
		
		// A missing or unopenable file yields null. An open failure is logged, not thrown.
		if (file.exists()) {
			try {
				is = new FileInputStream(file);
			} catch (FileNotFoundException e) {
                BBLog.error(TAG, "File not found", e);
			}
		}
		
		return is;
	}

	// Closes a stream if it is open, logging any failure
	private static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				BBLog.error(TAG, "Unable to close stream", e);
			}
		}
	}
	
	// Writes a file to internal storage
	public static OutputStream writeFileToInternalStorage(Context context, String filePath, boolean createFile, boolean append) throws IOException
	{
		// No existence check, so the path can name a file that writeFileToStorage will create.
		File file = getFileFromInternalStorage(context, filePath, false);
		if (file != null) {
			return writeFileToStorage(file, createFile, append);
		}
		
		return null;
	}
	
	// Writes a file to cache storage
	public static OutputStream writeFileToCacheStorage(Context context, String filePath, boolean createFile, boolean append) throws IOException
	{
		File file = getFileFromCacheStorage(context, filePath, false);
		if (file != null) {
			return writeFileToStorage(file, createFile, append);
		}
		
		return null;
	}
	
	// Writes a file to external storage (default external type)
	public static OutputStream writeFileToExternalStorage(Context context, String filePath, boolean createFile, boolean append) throws IOException
	{
		File file = getFileFromExternalStorage(context, filePath, false);
		// A read-only mount yields a File above but fails this test, so null is returned.
		if (file != null && isExternalStorageWritable()) {
			return writeFileToStorage(file, createFile, append);
		}
		
		return null;
	}

    // Writes a file to external storage (specific external type)
    public static OutputStream writeFileToExternalStorage(Context context, String filePath, String type, boolean createFile, boolean append) throws IOException
    {
        File file = getFileFromExternalStorage(context, filePath, type, false);
        if (file != null && isExternalStorageWritable()) {
            return writeFileToStorage(file, createFile, append);
        }
        
        return null;
    }

	// Writes a file to storage
	public static OutputStream writeFileToStorage(File file, boolean createFile, boolean append) throws IOException
	{
		OutputStream os = null;
		// Parent folders are created only when createFile is true and the file is missing.
		// Otherwise a missing parent makes the open below fail, which is logged and returns null.
		if (createFile && !file.exists()) {
			// Create the folder if not exists
            File parent = file.getParentFile();
            if(parent != null) { // the file may have no parent
	            if(!parent.exists() && !parent.mkdirs()) {
	                BBLog.error(TAG, "unable to create parent directory");
	                return null;
	            }
            }
		}

		try {
			// FileOutputStream creates the file if its folder exists. With append false any
			// existing content is truncated.
			os = new FileOutputStream(file, append);
		} catch (FileNotFoundException e) {
            BBLog.error(TAG, "File not found", e);
		}

		return os;
	}
	
	
	// Check file existence in assets folder
	public static boolean checkFileExistanceInAssets(Context context, String fileName, String assetsFolder) throws IOException
	{
		// Remove last "/" if exsists
		if (assetsFolder != null && assetsFolder.endsWith("/")) {
			// Only one trailing slash is removed, so "img//" becomes "img/".
			assetsFolder = assetsFolder.substring(0, assetsFolder.length() - 1);
		}
		
		// Get all files in folder
		String[] assetsList = new String[0];
		if (assetsFolder != null && assetsFolder !="") { 
			// AssetManager.list returns bare entry names of that one folder, so fileName must be a
			// name without folder parts. An empty string lists the assets root.
			assetsList = context.getAssets().list(assetsFolder);
		} else {
			assetsList = context.getAssets().list("");
		}
		
		// Check file exists in the list
		return Arrays.asList(assetsList).contains(fileName);
	}

	
	// Reads a file from assets folder
	public static InputStream readFileFromAssets(Context context, String fileName, String assetsFolder) throws IOException
	{
		// Remove last "/" if exsists
		if (assetsFolder != null && assetsFolder.endsWith("/")) {
			assetsFolder = assetsFolder.substring(0, assetsFolder.length() - 1);
		}
		
		// Check file existance
		if (checkFileExistanceInAssets(context, fileName, assetsFolder)) {
		
			// Open the file
			if (assetsFolder != null && !assetsFolder.equals("")) {
				return context.getAssets().open(assetsFolder  + "/" + fileName);
			} else {
				return context.getAssets().open(fileName);
			}
		}
		
		return null;
	}
	
	
	// Read text file from assets directory
    public static StringBuilder readTextFileFromAssets(Context context, String fileName, String assetsFolder) throws IOException
    {
    	// A missing asset gives a null stream, which readTextInputStream turns into a null result
    	// rather than an exception.
    	return readTextInputStream(readFileFromAssets(context, fileName, assetsFolder));
    }

    // Read text file from internal storage
    public static StringBuilder readTextFileFromInternalStorage(Context context, String filePath) throws IOException
    {
    	// Returns null when the file does not exist.
    	return readTextInputStream(readFileFromInternalStorage(context, filePath));
    }
    
    // Write a text file to internal storage
    public static boolean writeTextFileToInternalStorage(Context context, String filePath, StringBuilder text, boolean createFile, boolean append) throws IOException
    {
    	// Returns false when no stream could be opened, for example when the parent folder cannot
    	// be created.
    	return writeTextOutputStream(writeFileToInternalStorage(context, filePath, createFile, append), text);
    }
    
    // Read text file from cache storage
    public static StringBuilder readTextFileFromCacheStorage(Context context, String filePath) throws IOException
    {
    	return readTextInputStream(readFileFromCacheStorage(context, filePath));
    }
    
    // Write a text file to cache storage
    public static boolean writeTextFileToCacheStorage(Context context, String filePath, StringBuilder text, boolean createFile, boolean append) throws IOException
    {
    	return writeTextOutputStream(writeFileToCacheStorage(context, filePath, createFile, append), text);
    }

    // Read text file from external storage
    public static StringBuilder readTextFileFromExternalStorage(Context context, String filePath) throws IOException
    {
        return readTextFileFromExternalStorage(context, filePath, null);
    }
    
    // Write a text file to external storage
    public static boolean writeTextFileToExternalStorage(Context context, String filePath, StringBuilder text, boolean createFile, boolean append) throws IOException
    {
    	// Also returns false when external storage is read-only or unmounted.
    	return writeTextOutputStream(writeFileToExternalStorage(context, filePath, createFile, append), text);
    }
    
    // Read text file from external storage
    public static StringBuilder readTextFileFromExternalStorage(Context context, String filePath, String type) throws IOException
    {
    	return readTextInputStream(readFileFromExternalStorage(context, filePath, type));
    }
    
    // Write a text file to external storage
    public static boolean writeTextFileToExternalStorage(Context context, String filePath, String type, StringBuilder text, boolean createFile, boolean append) throws IOException
    {
    	return writeTextOutputStream(writeFileToExternalStorage(context, filePath, type, createFile, append), text);
    }

    // Read text from file
    public static StringBuilder readTextFile(File file) throws IOException
    {
    	if (file.exists()) {
    		return readTextInputStream(readFileFromStorage(file));
    	}
    	
    	return null;
    }

    // Write text to file
    public static boolean writeTextFile(File file, StringBuilder text, boolean createFile, boolean append) throws IOException
    {
		return writeTextOutputStream(writeFileToStorage(file, createFile, append), text);
    }

    // Read text from a text InputStream
    public static StringBuilder readTextInputStream(InputStream is) throws IOException
    {
    	if (is != null) {
			// No charset is given, so the platform default is used, which is UTF-8 on Android.
			BufferedReader reader= new BufferedReader(new InputStreamReader(is));
			StringBuilder text = new StringBuilder();
	
			// readLine strips line terminators and lines are joined with "\n", so "a\nb\n" comes
			// back as "a\nb".
			try {
				String separator = "";
				for (String line; (line = reader.readLine()) != null;) {
					text.append(separator).append(line);
					separator = "\n";
				}
			} finally {
				// The caller's stream is closed here and cannot be reused afterwards.
				is.close();
			}
			
			return text;
		}
    	
    	return null;
    }

    // Write text to a text OutputStream
    public static boolean writeTextOutputStream(OutputStream os, StringBuilder text) throws IOException
    {
    	
		if (os != null) {
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
			try {
				writer.append(text);
				
				writer.flush();
			} finally {
				// Closing the writer also closes the underlying stream.
				writer.close();
			}
			
			return true;
		}
		
		return false;
    }
    
    
	// Copy a file from assets folder to internal storage folder
	public static String copyAssetsFileToInternalStorage(String fileName, String assetsFolder, String internalStorageFolder, Context context)
	{
		// Remove last "/" if exsists
		if (assetsFolder != null && assetsFolder.endsWith("/")) {
			assetsFolder = assetsFolder.substring(0, assetsFolder.length() - 1);
		}
		
		// Remove last "/" if exsists
		if (internalStorageFolder != null && internalStorageFolder.endsWith("/")) {
			internalStorageFolder = internalStorageFolder.substring(0, internalStorageFolder.length() - 1);
		}

		try {
			// Check file existance
			if (checkFileExistanceInAssets(context, fileName, assetsFolder)) {
				
				// Open the input stream to read the file
				InputStream is = readFileFromAssets(context, fileName, assetsFolder);

				// Open the output stream to write the file
				File outputFile = null;
				if (internalStorageFolder != null && !internalStorageFolder.equals("")) {
					outputFile = BBFileSystem.getFileFromInternalStorage(context, internalStorageFolder + "/" + fileName);
				} else {
					outputFile = BBFileSystem.getFileFromInternalStorage(context, fileName);
				}
				// Deleting first makes the file count as missing, so writeFileToStorage will
				// create any missing parent folders. The delete result is ignored because usually
				// nothing exists yet.
				outputFile.delete();
				OutputStream os = BBFileSystem.writeFileToStorage(outputFile, true, false);
				if (os == null) {
					closeStream(is);
					BBLog.error(TAG, "unable to open file " + outputFile.getAbsolutePath());
					return null;
				}
				
				// Read the file and write it in to the new file
				byte[] buffer = new byte[1024];
				int length = 0;
				int nr = 0;
		        // read may return fewer than 1024 bytes, so only length bytes are written. For
		        // example, a 2500-byte file is copied as 1024, 1024 and 452.
		        try {
		        	while((length = is.read(buffer)) != -1) {
		        		nr += length;
		        		os.write(buffer, 0, length);
		        	}
		        	
		        	// Close the input and output stream
		        	os.flush();
		        	os.close();
		        	is.close();
		        } finally {
		        	closeStream(os);
		        	closeStream(is);
		        }
	
		        // nr is the total byte count, equal to the source size on success.
		        BBLog.debug(TAG, 10, "Written " + nr + " bytes");
		        BBLog.debug(TAG, 3, "file copied to " + outputFile.getAbsolutePath());
		        
		        return outputFile.getAbsolutePath();
			} else {
                BBLog.error(TAG, "file " + fileName + " does not exists in folder " + assetsFolder + " in assets");
			}
		} catch (IOException e) {
			BBLog.error(TAG, "IO exception while copying file", e);
		}

		return null;
	}


	/**
	 * Copies into the public DCIM folder, overwriting a file of the same name, then makes it
	 * visible to gallery apps. Every exception is caught and only logged; the caller gets no
	 * result.
	 */
	public static void copyImageFileToImageGallery(String filePath, String galleryFileName, Context context) {

		try {
			// Open the input stream to read the file
			File inputFile = new File(filePath);
			if (inputFile.exists()) {
				InputStream is = BBFileSystem.readFileFromStorage(inputFile);

				// Open the output stream to write the file
				File dcimDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
				String outputPath = dcimDirectory.getAbsolutePath() + "/" + galleryFileName;
				File outputFile = new File(outputPath);
				OutputStream os = BBFileSystem.writeFileToStorage(outputFile, true, false);

				// Read the file and write it in to the new file
				byte[] buffer = new byte[1024];
				int length = 0;
				int nr = 0;
				try {
					while ((length = is.read(buffer)) != -1) {
						nr += length;
						os.write(buffer, 0, length);
					}

					// Close the input and output stream
					os.flush();
					os.close();
					is.close();
				} finally {
					closeStream(os);
					closeStream(is);
				}

				BBLog.debug(TAG, 10, "Written " + nr + " bytes");
				BBLog.debug(TAG, 3, "file copied to " + outputFile.getAbsolutePath());

				// The file name is used as both the title and the description of the MediaStore
				// entry.
				MediaStore.Images.Media.insertImage(context.getContentResolver(), outputFile.getAbsolutePath(), outputFile.getName(), outputFile.getName());

				// The scan broadcast asks the media scanner to index the new file so it appears in
				// gallery apps.
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri contentUri = Uri.fromFile(outputFile);
				mediaScanIntent.setData(contentUri);
				context.sendBroadcast(mediaScanIntent);

				return;
			} else {
				BBLog.error(TAG, "file " + filePath + " does not exists");
			}
		} catch (Exception e) {
			BBLog.error(TAG, "Exception while copying image file to gallery", e);
		}
	}


	/**
	 * Audio also goes into the DCIM folder and is made visible only through the media scan
	 * broadcast, without a MediaStore insert.
	 */
	public static void copyAudioFileToGallery(String filePath, String galleryFileName, Context context) {

		try {
			// Open the input stream to read the file
			File inputFile = new File(filePath);
			if (inputFile.exists()) {
				InputStream is = BBFileSystem.readFileFromStorage(inputFile);

				// Open the output stream to write the file
				File dcimDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
				String outputPath = dcimDirectory.getAbsolutePath() + "/" + galleryFileName;
				File outputFile = new File(outputPath);
				OutputStream os = BBFileSystem.writeFileToStorage(outputFile, true, false);

				// Read the file and write it in to the new file
				byte[] buffer = new byte[1024];
				int length = 0;
				int nr = 0;
				try {
					while ((length = is.read(buffer)) != -1) {
						nr += length;
						os.write(buffer, 0, length);
					}

					// Close the input and output stream
					os.flush();
					os.close();
					is.close();
				} finally {
					closeStream(os);
					closeStream(is);
				}

				BBLog.debug(TAG, 10, "Written " + nr + " bytes");
				BBLog.debug(TAG, 3, "file copied to " + outputFile.getAbsolutePath());

				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri contentUri = Uri.fromFile(outputFile);
				mediaScanIntent.setData(contentUri);
				context.sendBroadcast(mediaScanIntent);

				return;
			} else {
				BBLog.error(TAG, "file " + filePath + " does not exists");
			}
		} catch (Exception e) {
			BBLog.error(TAG, "Exception while copying video file to gallery", e);
		}
	}


	/**
	 * Same steps as the audio copy: the file goes to DCIM, then a scan broadcast is sent, with no
	 * MediaStore insert.
	 */
	public static void copyVideoFileToGallery(String filePath, String galleryFileName, Context context) {

		try {
			// Open the input stream to read the file
			File inputFile = new File(filePath);
			if (inputFile.exists()) {
				InputStream is = BBFileSystem.readFileFromStorage(inputFile);

				// Open the output stream to write the file
				File dcimDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
				String outputPath = dcimDirectory.getAbsolutePath() + "/" + galleryFileName;
				File outputFile = new File(outputPath);
				OutputStream os = BBFileSystem.writeFileToStorage(outputFile, true, false);

				// Read the file and write it in to the new file
				byte[] buffer = new byte[1024];
				int length = 0;
				int nr = 0;
				try {
					while ((length = is.read(buffer)) != -1) {
						nr += length;
						os.write(buffer, 0, length);
					}

					// Close the input and output stream
					os.flush();
					os.close();
					is.close();
				} finally {
					closeStream(os);
					closeStream(is);
				}

				BBLog.debug(TAG, 10, "Written " + nr + " bytes");
				BBLog.debug(TAG, 3, "file copied to " + outputFile.getAbsolutePath());

				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri contentUri = Uri.fromFile(outputFile);
				mediaScanIntent.setData(contentUri);
				context.sendBroadcast(mediaScanIntent);

				return;
			} else {
				BBLog.error(TAG, "file " + filePath + " does not exists");
			}
		} catch (Exception e) {
			BBLog.error(TAG, "Exception while copying video file to gallery", e);
		}
	}

}
