/*
 * Downloads a URL over HTTP GET into a file, with a shared default timeout that a caller can
 * override per call. download opens the connection and streams the body into a side file. It then
 * renames that file onto the target. Its finally block closes both streams, disconnects, and
 * deletes the side file when anything failed.
 */
package com.zalvino.blockbox.bbcommunication;

import com.zalvino.blockbox.bbcommon.log.BBLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BBFileDownload {
	protected static final String TAG = BBFileDownload.class.getSimpleName();
	
	/***********************************************************************
	 * Timeout
	 ***********************************************************************/
	
	protected static Long mMaxTimeout;

	/**
	 * Static, so one value serves every download; it falls back to 120000 ms (two minutes) when
	 * never set.
	 */
	public static long getMaxTimeout() {
		if (mMaxTimeout == null) { 
			mMaxTimeout = 120000L;
		}
		return mMaxTimeout;
	}

	public static void setMaxTimeout(long maxTimeout) {
		BBFileDownload.mMaxTimeout = maxTimeout;
	}
	
	public static boolean download(String urlStr, File file) throws IOException {
		return download(urlStr, file, null);
	}
	
	/**
	 * A null timeout uses getMaxTimeout(). When the method returns normally the result is true; a
	 * connect, read or rename failure is thrown as an IOException instead.
	 */
	public static boolean download(String urlStr, File file, Long timeout) throws IOException {
		boolean success = false;
		
		URL u = new URL(urlStr);
		// The body is written to a temporary file beside the target, which replaces the target only
		// after the whole body was copied. If connecting or reading fails, the target is left as it was.
		File tmpFile = new File(file.getPath() + ".tmp");
		FileOutputStream os = new FileOutputStream(tmpFile);

		HttpURLConnection conn = null;
		InputStream is = null;
		
		long timeOut = (timeout != null ? timeout : getMaxTimeout());
		
		try {
			conn = (HttpURLConnection) u.openConnection();

			// The long is cast to int milliseconds and used for both the connect and the read
			// limit; HttpURLConnection treats 0 as no limit.
			conn.setReadTimeout((int) timeOut);
			conn.setConnectTimeout((int) timeOut);
			conn.setRequestMethod("GET");
			
			conn.setDoOutput(false);
			
			conn.setRequestProperty("connection", "close");

			conn.connect();

			is = conn.getInputStream();
			
			byte[] buffer = new byte[1024];
			int bufferLength = 0;

			// Copies in 1 KB chunks until read reports the end of the stream.
			while ( (bufferLength = is.read(buffer)) > 0 ) {
			    os.write(buffer, 0, bufferLength);
			}
			// The output is closed before the rename so every byte is written when the side file
			// takes the target's name; the second close in finally then has nothing left to do.
			os.flush();
			os.close();
			if (!tmpFile.renameTo(file)) {
				throw new IOException("Could not replace " + file.getPath());
			}
			
			success = true;
		}
		finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
					BBLog.error(TAG, "Error while closing outputstream", e);
				}
			}
			
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					BBLog.error(TAG, "Error while closing inputstream", e);
				}
			}
			
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception e) {
					BBLog.error(TAG, "Error while disconnecting url connection ", e);
				}
			}
			
			if (!success) {
				tmpFile.delete();
			}
		}
		
		return success;
	}
}
