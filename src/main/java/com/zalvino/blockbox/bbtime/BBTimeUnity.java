/*
 * Estimates how far the local clock is from SNTP and GPS time and reports each estimate through
 * IBBTimeUnityCallback as an int offset in milliseconds (reference time minus local time). The
 * SNTP path starts one BBTimeSntpRunnable thread per server. A watcher thread then polls them
 * every 100 ms until five have answered or the timeout passes, and reports the median answer. The
 * GPS path registers listeners on a dedicated looper thread while a second thread polls them, then
 * unregisters them, quits the looper and reports. Immediate failures are reported on the caller's
 * thread; results arrive later on a worker thread.
 */
package com.zalvino.blockbox.bbtime;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbsystem.BBNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BBTimeUnity {
	protected static final String TAG = BBTimeUnity.class.getSimpleName();

	/**
	 * Filled on the first call and reused afterwards; all fifteen hosts are queried on every call.
	 */
	protected static List<String> mSntpServerList = null;
	/**
	 * Guards the watcher's list of answers and the median selection that reads it.
	 */
	protected static final Object mSntpSyncObj = new Object();
	protected static List<String> getSntpServerList() {
		if (mSntpServerList == null) {
			mSntpServerList = new ArrayList<String>();
			mSntpServerList.add("0.pool.ntp.org");
			mSntpServerList.add("1.pool.ntp.org");
			mSntpServerList.add("2.pool.ntp.org");
			mSntpServerList.add("3.pool.ntp.org");
			mSntpServerList.add("0.US.pool.ntp.org");
			mSntpServerList.add("1.US.pool.ntp.org");
			mSntpServerList.add("2.US.pool.ntp.org");
			mSntpServerList.add("3.US.pool.ntp.org");
			mSntpServerList.add("asia.pool.ntp.org");
			mSntpServerList.add("europe.pool.ntp.org");
			mSntpServerList.add("north-america.pool.ntp.org");
			mSntpServerList.add("oceania.pool.ntp.org");
			mSntpServerList.add("south-america.pool.ntp.org");
			mSntpServerList.add("time.apple.com");
			mSntpServerList.add("time.windows.com");
		}
		return mSntpServerList;
	}
	
	/**
	 * Needs BBTime's context and a network connection; without either it reports failure with
	 * offset 0 at once. The finals copy the arguments so the anonymous watcher thread can capture
	 * them.
	 */
	public static void calcSntpTimeOffset(int timeoutInMilliseconds, IBBTimeUnityCallback callback) {
		final long startRequest;
		final int timeoutMillis;
		final IBBTimeUnityCallback resultCallback;
		if (BBTime.getContext() == null || !BBNetwork.isConnected(BBTime.getContext())) {
	        BBLog.debug(TAG, 10, "syncSntpTime: Context not provided or no network connection");
	        if (callback != null) {
	        	callback.onSntpTimeSync(false, 0);
	        }
		} else {
			startRequest = System.currentTimeMillis();
			timeoutMillis = timeoutInMilliseconds;
			resultCallback = callback;
			
			// Every server is queried in parallel, and the runnables are kept so the watcher can
			// read their published fields.
			final List<BBTimeSntpRunnable> sntpRunnableList = new ArrayList<BBTimeSntpRunnable>();
			for (String timeServer : getSntpServerList()) {
				BBTimeSntpRunnable sntpRunnable = new BBTimeSntpRunnable(timeServer);
				sntpRunnableList.add(sntpRunnable);
				new Thread(sntpRunnable).start();
			}
			
			new Thread("syncSntpTime") {
				@Override
				public void run() {
					int result = 0;
					boolean successful = false;

					List<BBTimeSntpRunnable> foundSntp = new ArrayList<BBTimeSntpRunnable>();
					int numberOfFound = 0;
					// Five answers are enough for a median, for example 5 of 15. Answers that
					// arrive after the loop ends are ignored.
					int minNumberOfFound = 5;
					while (
						numberOfFound < minNumberOfFound &&
						System.currentTimeMillis() < startRequest + timeoutMillis
					) {
						try {
							// An interrupt is only logged; the loop goes on until the count or the
							// timeout ends it.
							Thread.sleep(100);
						} catch (InterruptedException e) {
							BBLog.debug(TAG, 5, "syncSntpTime thread interupted");
						}

						for (BBTimeSntpRunnable sntpRunnable : sntpRunnableList) {
							if (
								sntpRunnable.success != null &&
								sntpRunnable.success &&
								sntpRunnable.foundSntpDate != null
							) {
								synchronized(mSntpSyncObj) {
									// Each runnable is seen on every pass but counted only once.
									if (!foundSntp.contains(sntpRunnable)) {
										foundSntp.add(sntpRunnable);
										numberOfFound++;
									}
								}
							}
						}
					}
				
					synchronized(mSntpSyncObj) {
						if (foundSntp.size() > 0) {
						    // use the median of the found server times
						    Collections.sort(foundSntp, new Comparator<BBTimeSntpRunnable>() {
						    	// Orders the answers by the server's time, not by the computed
						    	// offset.
						    	public int compare(BBTimeSntpRunnable x, BBTimeSntpRunnable y) {
						    		return x.foundSntpDate.compareTo(y.foundSntpDate); 
						    	}
						    });
							int middleIndex = (int) Math.floor(foundSntp.size() / 2.0);
							// The middle answer, e.g. index 2 of 5; of an even count the upper
							// middle one, as in BBTime.
							if (middleIndex >= foundSntp.size()) middleIndex = foundSntp.size() - 1;
							BBTimeSntpRunnable server = foundSntp.get(middleIndex);
				        	// Server time minus the local time of the same answer, so a positive
				        	// value means the local clock is behind. For example, a server time of
				        	// 10:00:01.500 read at 10:00:00.000 gives +1500.
				        	result = (int) (server.foundSntpDate.getTime() - server.foundDate.getTime());
				        	successful = true;
				    		// The callback runs while mSntpSyncObj is still held.
				    		if (resultCallback != null) {
				    			resultCallback.onSntpTimeSync(successful, result);
				    		}
						} else {
							BBLog.debug(TAG, 10, "syncSntpTime: no sntp time found within timeout");
				    		if (resultCallback != null) {
				    			resultCallback.onSntpTimeSync(false, 0);
				    		}
						}
					}
				}
			}.start();
		}
	}
	
	/**
	 * Handler of the running GPS looper thread, or null once a sync has finished. It is static, so
	 * every call shares it.
	 */
	protected static Handler syncGPSThreadHandler = null;
	/**
	 * Reports failure with offset 0 at once if there is no context or the GPS provider is
	 * disabled.
	 */
	public static void calcGpsTimeOffset(int timeoutInMilliseconds, IBBTimeUnityCallback callback) {
    	final LocationManager manager;
		final long startRequest;
		final int timeoutMillis;
		final IBBTimeUnityCallback resultCallback;
		{
			if (BBTime.getContext() == null) {
		        BBLog.debug(TAG, 10, "syncGpsTime: no context provided");
		        if (callback != null) {
		        	callback.onGpsTimeSync(false, 0);
		        }
	            return;
	        } else {
		        manager = (LocationManager) BBTime.getContext().getSystemService(Context.LOCATION_SERVICE);
		        if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
			        BBLog.debug(TAG, 10, "syncGpsTime: GPS not enabled");
			        if (callback != null) {
			        	callback.onGpsTimeSync(false, 0);
			        }
		            return;
		        }
		        startRequest = System.currentTimeMillis();
		        timeoutMillis = timeoutInMilliseconds;
		        resultCallback = callback;
	        }
		}
		
		final BBTimeGpsLocationListener locationListener = new BBTimeGpsLocationListener();
		final BBTimeNmeaListener nmeaListener = new BBTimeNmeaListener();
    	// One-element arrays let both anonymous threads share and change these values.
    	final Looper[] syncGPSLooper = new Looper[1];
    	final boolean[] syncGPSDone = new boolean[1];
    	// the listeners need a looper thread to receive updates on
    	final Thread syncGPSThread = new Thread("syncGpsTime") {
    		@Override
    		public void run() {
    			Looper.prepare();
    			// Shares this lock with the cleanup block: the listeners are either registered
    			// before cleanup removes them, or never registered once syncGPSDone is set.
    			synchronized (syncGPSLooper) {
    				// If the poller has already cleaned up, registering now would leave listeners
    				// attached with nothing left to remove them.
    				if (syncGPSDone[0]) {
    					return;
    				}
    				syncGPSLooper[0] = Looper.myLooper();
					syncGPSThreadHandler = new Handler();

		            manager.addNmeaListener(nmeaListener);
	    			// A minimum time and distance of 0 ask for every fix.
	    			manager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, locationListener);
    			}

        		// Dispatches listener callbacks here until the poller calls quit(); the log line
        		// below runs only after that.
        		Looper.loop();
		        BBLog.debug(TAG, 10, "syncGpsTime: location update requested");
    		}
    	};
    	syncGPSThread.start();

		new Thread("syncGpsTime") {
			@Override
			public void run() {
				int result = 0;
				boolean successful = false;

				// Waits for either an NMEA date or a location fix, or until the timeout.
				while (
					nmeaListener.nmeaDate == null
						&&
						locationListener.foundLocation == null
					&&
					System.currentTimeMillis() < startRequest + timeoutMillis
				) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						BBLog.debug(TAG, 5, "syncGpsTime thread interupted");
					}
				}
			
            	synchronized (syncGPSLooper) {
            		// Set under the lock so a looper thread that has not yet registered sees it
            		// and returns without registering.
            		syncGPSDone[0] = true;
	            	manager.removeUpdates(locationListener);
	        		manager.removeNmeaListener(nmeaListener);
	        		// The looper stays null until the looper thread has prepared it.
	        		if (syncGPSLooper[0] != null) {
	        			syncGPSLooper[0].quit();
	        		}
            	}
        		syncGPSThreadHandler = null;
        		syncGPSThread.interrupt();
        		
				// The NMEA time is tried first. If a location fix also passes its checks below,
				// its offset overwrites this one.
				if (
					nmeaListener.nmeaDate != null &&
					nmeaListener.foundDate != null
				) {
			        BBLog.debug(TAG, 10, "syncGpsTime: nmea date found");
			        long gpsTime = nmeaListener.nmeaDate.getTime();
			        long localTime = nmeaListener.foundDate.getTime();
			        // Accepts a difference below 365 days (31,536,000,000 ms) that also fits an
			        // int. The int bound, 2,147,483,647 ms or about 24.8 days, is the tighter of
			        // the two.
			        if (Math.abs(gpsTime - localTime) < 31536000001l && Math.abs(gpsTime - localTime) <= Integer.MAX_VALUE) { // more than a year off?!
			        	result = (int) (gpsTime - localTime);
			        	successful = true;
			        } else {
				        BBLog.debug(TAG, 10, "syncGpsTime: found gps time differs more than a year from local time, so not using it");
			        }
				}
				if (
					result != Long.MIN_VALUE &&
					locationListener.foundLocation != null &&
					locationListener.foundDate != null
				) {
			        BBLog.debug(TAG, 10, "syncGpsTime: location found");
			        // The fix's own UTC time against the moment it was received. For example, a
			        // fix at 12:00:00.000 received at local 12:00:02.000 gives -2000.
			        long gpsTime = locationListener.foundLocation.getTime();
			        long localTime = locationListener.foundDate.getTime();
			        if (Math.abs(gpsTime - localTime) < 31536000001l && Math.abs(gpsTime - localTime) <= Integer.MAX_VALUE) { // more than a year off?!
			        	result = (int) (gpsTime - localTime);
			        	successful = true;
			        } else {
				        BBLog.debug(TAG, 10, "syncGpsTime: found gps time differs more than a year from local time, so not using it");
			        }
				} else {
			        BBLog.debug(TAG, 10, "syncGpsTime: no location found within timeout");
				}
	    		// successful is false and the offset is 0 when neither source passed its checks.
	    		if (resultCallback != null) {
	    			resultCallback.onGpsTimeSync(successful, result);
	    		}
			}
		}.start();
	}
}
