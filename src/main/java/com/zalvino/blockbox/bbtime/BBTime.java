/*
 * Keeps an estimate of true time as three millisecond offsets from the device clock, one each from
 * GPS, SNTP servers and an app server, all held in static state. Each sync*Time method calls its
 * calc*TimeOffset, which polls every 250 ms until an answer arrives or the timeout passes. It then
 * stores the offset, marks the source synced and notifies the registered IBBTimeListener objects.
 * A failure starts a delayed retry thread, and on a first failure GPS falls back to SNTP and SNTP
 * falls back to the server. Interval-sync flags drive one background thread that repeats the
 * enabled syncs, and getters such as getSyncedTime add the best synced offset to
 * System.currentTimeMillis().
 */
package com.zalvino.blockbox.bbtime;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.zalvino.blockbox.bbcommon.communication.BBServerMessage;
import com.zalvino.blockbox.bbcommon.communication.IBBServerCommunicationHandler;
import com.zalvino.blockbox.bbcommon.communication.exceptions.BBServerMessageIncorrectArgumentTypeException;
import com.zalvino.blockbox.bbcommon.exception.BBContextNotProvidedException;
import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbsystem.BBNetwork;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Every member is static, so all state here is shared across the whole process and no instance is
 * ever needed.
 */
public class BBTime {
  protected static final String TAG = BBTime.class.getSimpleName();

  static Context mContext;
  /**
   * Each offset is reference time minus device time in milliseconds, so a positive value means the
   * reference clock is ahead of the device.
   */
  static long mLocalTimeOffsetGps;
  /**
   * Set to true by the first successful GPS sync and not cleared by a later failure; only reset()
   * sets it back to false.
   */
  static boolean mGpsSynced;
  protected static long mLocalTimeOffsetSntp;
  static boolean mSntpSynced;
  protected static long mLocalTimeOffsetServer;
  static boolean mServerSynced;
  protected static List<String> mSntpServerList;
  protected static String mServerTimeMethod;

  /**
   * Boxed so that null means not configured; each getter fills in its default on first read.
   */
  protected static Long mTimeout;
  protected static Long mRetryInterval;
  protected static Integer mMaxRetryAttempts;
  protected static Long mSyncInterval;

  /**
   * Read both by updateSyncThread and by the running sync thread, to pick which sources to sync
   * and whether to schedule another round.
   */
  protected static boolean mIntervalSyncGpsStarted;
  protected static boolean mIntervalSyncSntpStarted;
  protected static boolean mIntervalSyncServerStarted;

  protected static BBSNTPClient mSntpClient;
  protected static IBBServerCommunicationHandler mServerCommunicationHandler;

  protected static Thread mSyncThread;
  /**
   * True from just before the sync thread starts until it has finished its sleep, so
   * updateSyncThread does not start a second thread meanwhile.
   */
  protected static boolean mSyncThreadExecuting;

  /**
   * One formatter is shared by the parse and format helpers, and each use locks on the instance
   * because SimpleDateFormat is not thread-safe.
   */
  @SuppressLint("SimpleDateFormat")
  protected static SimpleDateFormat utcDateFormat;

  protected static List<IBBTimeListener> mTimeListenerList;

  /**
   * Guards the listener list in add, remove and all three notification loops, so the list cannot
   * change while listeners are being called.
   */
  protected static final Object mTimeListenerListSyncObj = new Object();

  /**
   * Handler bound to the Looper of the current GPS listening thread; the polling side uses it to
   * quit that Looper.
   */
  protected static Handler syncGPSThreadHandler = null;
  /**
   * Held while calcSntpTimeOffset collects and sorts the answered SNTP runnables.
   */
  protected static final Object mSntpSyncObj = new Object();
  /**
   * Serializes updateSyncThread, so the check-and-start of the sync thread happens as one step.
   */
  private static final Object mSyncThreadSyncObj = new Object();

  public static Context getContext() {
    return mContext;
  }

  public static void setContext(Context mContext) {
    BBTime.mContext = mContext;
  }

  public static long getLocalTimeOffsetGps() {
    return mLocalTimeOffsetGps;
  }

  protected static void setLocalTimeOffsetGps(long mLocalTimeOffsetGps) {
    BBTime.mLocalTimeOffsetGps = mLocalTimeOffsetGps;
  }

  public static boolean isGpsSynced() {
    return mGpsSynced;
  }

  protected static void setGpsSynced(boolean mGpsSynced) {
    BBTime.mGpsSynced = mGpsSynced;
  }

  public static long getLocalTimeOffsetSntp() {
    return mLocalTimeOffsetSntp;
  }

  protected static void setLocalTimeOffsetSntp(long mLocalTimeOffsetSntp) {
    BBTime.mLocalTimeOffsetSntp = mLocalTimeOffsetSntp;
  }

  public static boolean isSntpSynced() {
    return mSntpSynced;
  }

  protected static void setSntpSynced(boolean mSntpSynced) {
    BBTime.mSntpSynced = mSntpSynced;
  }

  public static long getLocalTimeOffsetServer() {
    return mLocalTimeOffsetServer;
  }

  protected static void setLocalTimeOffsetServer(long mLocalTimeOffsetServer) {
    BBTime.mLocalTimeOffsetServer = mLocalTimeOffsetServer;
  }

  public static boolean isServerSynced() {
    return mServerSynced;
  }

  protected static void setServerSynced(boolean mServerSynced) {
    BBTime.mServerSynced = mServerSynced;
  }

  /**
   * Lazily seeded with 15 host names. calcSntpTimeOffset queries every entry in parallel and waits
   * for five answers, so with fewer than five entries it always runs until the timeout.
   */
  public static List<String> getSntpServerList() {
    if (mSntpServerList == null) {
      mSntpServerList = new ArrayList<>();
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

  protected static void setSntpServerList(List<String> mSntpServerList) {
    BBTime.mSntpServerList = mSntpServerList;
  }

  public static String getServerTimeMethod() {
    // Defaults to the method name sent in the server time message built by calcServerTimeOffset.
    if (mServerTimeMethod == null)
      mServerTimeMethod = "getServerTimestamp";
    return mServerTimeMethod;
  }

  public static void setServerTimeMethod(String mServerTimeMethod) {
    BBTime.mServerTimeMethod = mServerTimeMethod;
  }

  public static long getTimeout() {
    if (mTimeout == null) {
      // Default is 120000 ms (2 minutes), the longest each calc*TimeOffset keeps polling for an
      // answer.
      mTimeout = 1000L * 60 * 2;
    }
    return mTimeout;
  }

  public static void setTimeout(long mTimeout) {
    BBTime.mTimeout = mTimeout;
  }

  public static long getRetryInterval() {
    if (mRetryInterval == null) {
      // Default is 60000 ms, which each retry thread sleeps before making its next attempt.
      mRetryInterval = 1000L * 60;
    }
    return mRetryInterval;
  }

  public static void setRetryInterval(long mRetryInterval) {
    BBTime.mRetryInterval = mRetryInterval;
  }

  public static Integer getMaxRetryAttempts() {
    if (mMaxRetryAttempts == null) {
      // Default is 10. Retries are started for attempt numbers 0 to 9, so a source gets up to 10
      // retries after the first try.
      mMaxRetryAttempts = 10;
    }
    return mMaxRetryAttempts;
  }

  public static void setMaxRetryAttempts(Integer mMaxRetryAttempts) {
    BBTime.mMaxRetryAttempts = mMaxRetryAttempts;
  }

  public static long getSyncInterval() {
    if (mSyncInterval == null) {
      // Default is 900000 ms (15 minutes), which the interval sync thread sleeps between rounds.
      mSyncInterval = 1000L * 60 * 15;
    }
    return mSyncInterval;
  }

  public static void setSyncInterval(long mSyncInterval) {
    BBTime.mSyncInterval = mSyncInterval;
  }

  public static boolean isIntervalSyncGpsStarted() {
    return mIntervalSyncGpsStarted;
  }

  protected static void setIntervalSyncGpsStarted(boolean mIntervalSyncGpsStarted) {
    BBTime.mIntervalSyncGpsStarted = mIntervalSyncGpsStarted;
  }

  public static boolean isIntervalSyncSntpStarted() {
    return mIntervalSyncSntpStarted;
  }

  protected static void setIntervalSyncSntpStarted(boolean mIntervalSyncSntpStarted) {
    BBTime.mIntervalSyncSntpStarted = mIntervalSyncSntpStarted;
  }

  public static boolean isIntervalSyncServerStarted() {
    return mIntervalSyncServerStarted;
  }

  protected static void setIntervalSyncServerStarted(boolean mIntervalSyncServerStarted) {
    BBTime.mIntervalSyncServerStarted = mIntervalSyncServerStarted;
  }

  protected static BBSNTPClient getSntpClient() {
    if (mSntpClient == null) {
      mSntpClient = new BBSNTPClient();
    }
    return mSntpClient;
  }

  protected static void setSntpClient(BBSNTPClient mSntpClient) {
    BBTime.mSntpClient = mSntpClient;
  }

  public static IBBServerCommunicationHandler getServerCommunicationHandler() {
    return mServerCommunicationHandler;
  }

  public static void setServerCommunicationHandler(IBBServerCommunicationHandler mServerCommunicationHandler) {
    BBTime.mServerCommunicationHandler = mServerCommunicationHandler;
  }

  @SuppressLint("SimpleDateFormat")
  public static SimpleDateFormat getUtcDateformat() {
    if (utcDateFormat == null) {
      // Pattern letter Z writes a numeric offset without a colon, such as +0000 in UTC; the two
      // conversion helpers below add or remove that colon.
      utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
      utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    return utcDateFormat;
  }

  public static List<IBBTimeListener> getTimeListenerList() {
    if (mTimeListenerList == null) {
      mTimeListenerList = new ArrayList<>();
    }
    return mTimeListenerList;
  }

  protected static void setTimeListenerList(List<IBBTimeListener> mTimeListenerList) {
    BBTime.mTimeListenerList = mTimeListenerList;
  }

  /**
   * An ArrayList allows duplicates, so a listener added twice is notified twice, and each remove
   * takes out one occurrence.
   */
  public static void addTimeListener(IBBTimeListener listener) {
    synchronized (mTimeListenerListSyncObj) {
      List<IBBTimeListener> listenerList = getTimeListenerList();
      listenerList.add(listener);
    }
  }

  public static void removeTimeListener(IBBTimeListener listener) {
    synchronized (mTimeListenerListSyncObj) {
      List<IBBTimeListener> listenerList = getTimeListenerList();
      listenerList.remove(listener);
    }
  }

  /**
   * Called after every change to the interval flags. It stops the thread when no source is
   * enabled, and otherwise starts a new round thread unless one is already running.
   */
  protected static void updateSyncThread() {
    synchronized (mSyncThreadSyncObj) {
      if (!isIntervalSyncGpsStarted() && !isIntervalSyncSntpStarted() && !isIntervalSyncServerStarted()) {
        if (mSyncThread != null) {
          // Interrupting wakes the thread from its sleep; because all flags are false by then, it
          // ends without scheduling another round.
          mSyncThread.interrupt();
          mSyncThread = null;
        }
      } else {
        if (mSyncThread != null && mSyncThreadExecuting) {
          BBLog.debug(TAG, 3, "updateSyncThread: sync thread is already running");
        } else {
          // Each round runs the enabled syncs in the order GPS, SNTP, server, sleeps for the sync
          // interval, then calls updateSyncThread again to start the next round in a fresh thread.
          mSyncThread = new Thread("syncThread") {
            @Override
            public void run() {
              if (isIntervalSyncGpsStarted()) {
                try {
                  syncGpsTime();
                } catch (BBContextNotProvidedException ex) {
                  BBLog.error(TAG, "Context not provided while trying to call syncGpsTime", ex);
                }
              }
              if (isIntervalSyncSntpStarted()) {
                try {
                  syncSntpTime();
                } catch (BBContextNotProvidedException ex) {
                  BBLog.error(TAG, "Context not provided while trying to call syncSntpTime", ex);
                }
              }
              if (isIntervalSyncServerStarted()) {
                try {
                  syncServerTime();
                } catch (BBContextNotProvidedException ex) {
                  BBLog.error(TAG, "Context not provided while trying to call syncSntpTime", ex);
                }
              }
              try {
                Thread.sleep(getSyncInterval());
              } catch (InterruptedException e) {
                BBLog.debug(TAG, 5, "syncThread thread interupted");
              }
              // This must be cleared before calling updateSyncThread; otherwise that call would
              // see a running thread, only log, and the chain of rounds would stop.
              mSyncThreadExecuting = false;
              if (!isIntervalSyncGpsStarted() && !isIntervalSyncSntpStarted() && !isIntervalSyncServerStarted()) {
                BBLog.debug(TAG, 5, "syncThread not calling update sync again because all interval syncs stopped");
              } else {
                updateSyncThread();
              }
            }
          };
          // Set before start() and inside the lock, so a concurrent updateSyncThread call sees the
          // thread as running.
          mSyncThreadExecuting = true;
          if (mSyncThread != null)
            mSyncThread.start();
        }
      }
    }
  }

  /**
   * Stopping interval sync first clears all flags and interrupts the round thread before the
   * offsets and synced flags are zeroed; listeners and configuration are kept.
   */
  public static void reset() {
    stopIntervalSyncAll();
    setLocalTimeOffsetGps(0);
    setLocalTimeOffsetSntp(0);
    setLocalTimeOffsetServer(0);
    setGpsSynced(false);
    setSntpSynced(false);
    setServerSynced(false);
  }
  
  public static synchronized boolean syncGpsTime() {
    return syncGpsTime(0);
  }

  /**
   * Like every sync and calc method here, this is static synchronized, so only one of them runs at
   * a time and a retry thread waits for the class lock.
   */
  protected static synchronized boolean syncGpsTime(final int retryAttempt) {
    boolean success = false;

    int result = calcGpsTimeOffset();
    if (result != Integer.MIN_VALUE) {
      setLocalTimeOffsetGps(result);
      success = true;
    }

    // The synced flag is written only while it is still false, so one success keeps it true
    // whatever later attempts return.
    boolean previousSync = isGpsSynced();
    if (!previousSync) {
      setGpsSynced(success);
    }

    if (success) {
      synchronized (mTimeListenerListSyncObj) {
        for (IBBTimeListener listener : getTimeListenerList()) {
          listener.onGpsTimeSynced();
        }
      }
    }

    // On failure the stored offset stays as it was, unless the fallback below replaces it.
    if (!success) {
      BBLog.debug(TAG, 10, "syncGpsTime: no succesful sync");
      if (!previousSync) {
        BBLog.debug(TAG, 10, "syncGpsTime: cascading to sntp time");
        // Passing the maximum as the attempt number means the SNTP call starts no retry threads of
        // its own. Example: with max 10, its check 10 < 10 is false. The GPS offset then takes
        // whatever SNTP offset is stored after that call, even if the SNTP call also failed.
        syncSntpTime(getMaxRetryAttempts());
        setLocalTimeOffsetGps(getLocalTimeOffsetSntp());
      }

      // Example with the default max of 10: the first call uses attempt 0, and threads are started
      // for attempts 1 to 10, the last of which starts no further thread.
      if (retryAttempt < getMaxRetryAttempts()) {
        BBLog.debug(TAG, 10, "syncGpsTime: retrying gps sync after retry interval");
        new Thread("syncGpsTimeRetry" + retryAttempt) {
          @Override
          public void run() {
            try {
              Thread.sleep(getRetryInterval());
            } catch (InterruptedException e) {
              BBLog.debug(TAG, 5, "syncGpsTime thread interupted");
            }
            BBLog.debug(TAG, 10, "syncGpsTime: retrying gps sync (retry attempts = " + (retryAttempt + 1) + ")");
            try {
              syncGpsTime(retryAttempt + 1);
            } catch (BBContextNotProvidedException ex) {
              BBLog.error(TAG, "Context not provided while trying to call syncGpsTime", ex);
            }
          }
        }.start();
      }
    }

    return success;
  }

  /**
   * Returns Integer.MIN_VALUE as the "no result" value. Because accepted differences must be below
   * Integer.MAX_VALUE in absolute value, a real offset can never equal it. The method blocks for
   * up to the timeout while holding the class lock.
   */
  public static synchronized int calcGpsTimeOffset() {
    int result = Integer.MIN_VALUE;
    if (getContext() != null) {
      final LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

      if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        long startRequest = System.currentTimeMillis();
        final BBTimeGpsLocationListener locationListener = new BBTimeGpsLocationListener();
        final BBTimeNmeaListener nmeaListener = new BBTimeNmeaListener();
        // This one-element array is both a shared done-flag and the lock between this method and
        // the listener thread, so registering and removing the listeners never interleave.
        final boolean[] syncGPSDone = new boolean[1];

        Thread syncGPSThread = new Thread("syncGpsTime") {
          @Override
          public void run() {
            // location updates need a Looper on the requesting thread
            Looper.prepare();
            synchronized (syncGPSDone) {
              // If polling has already finished, the thread does not register, so no listener
              // stays attached after the cleanup below has run.
              if (syncGPSDone[0]) {
                return;
              }
              // A Handler created here binds to this thread's Looper, which lets the polling side
              // quit the loop later.
              syncGPSThreadHandler = new Handler();
              manager.addNmeaListener(nmeaListener);
              manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0F, locationListener);
            }
            // Blocks while delivering location and NMEA callbacks on this thread until the Looper
            // is quit in the cleanup block.
            Looper.loop();
            BBLog.debug(TAG, 10, "syncGpsTime: location update requested");
          }
        };
        syncGPSThread.start();

        // Stops at the first NMEA date or location fix; with the default 2-minute timeout and 250
        // ms sleeps this is at most about 480 polls.
        while (nmeaListener.nmeaDate == null && locationListener.foundLocation == null && (System.currentTimeMillis() - startRequest) < getTimeout()) {
          try {
            Thread.sleep(250);
          } catch (InterruptedException e) {
            BBLog.debug(TAG, 5, "syncGpsTime thread interupted");
          }
        }
        // Marks the work done, detaches both listeners and quits the Looper so that Looper.loop()
        // returns and the thread can end.
        synchronized (syncGPSDone) {
          syncGPSDone[0] = true;
          manager.removeUpdates(locationListener);
          manager.removeNmeaListener(nmeaListener);
          if (syncGPSThreadHandler != null)
            syncGPSThreadHandler.getLooper().quit();
          syncGPSThreadHandler = null;
        }
        syncGPSThread.interrupt();
        syncGPSThread = null;

        // The offset is the NMEA time minus the device time recorded by the listener.
        if (nmeaListener.nmeaDate != null && nmeaListener.foundDate != null) {
          BBLog.debug(TAG, 10, "syncGpsTime: nmea date found");
          long gpsTime = nmeaListener.nmeaDate.getTime();
          long localTime = nmeaListener.foundDate.getTime();
          // 31536000001 ms is 365 days plus 1 ms. The difference must also fit in an int, so the
          // int range is the tighter bound in both directions.
          if (Math.abs(gpsTime - localTime) < 31536000001L && Math.abs(gpsTime - localTime) < Integer.MAX_VALUE) {
            result = (int) (gpsTime - localTime);
          } else {
            BBLog.debug(TAG, 10, "syncGpsTime: found gps time differs more than a year from local time, so not using it");
          }
        }

        // When a location fix with its found date is present, its time difference is used in place
        // of the NMEA-based result.
        if (result == Long.MIN_VALUE || locationListener.foundLocation == null || locationListener.foundDate == null) {
          BBLog.debug(TAG, 10, "syncGpsTime: no location found within timeout");
        } else {
          BBLog.debug(TAG, 10, "syncGpsTime: location found");
          long gpsTime = locationListener.foundLocation.getTime();
          long localTime = locationListener.foundDate.getTime();
          if (Math.abs(gpsTime - localTime) < 31536000001L && Math.abs(gpsTime - localTime) < Integer.MAX_VALUE) {
            result = (int) (gpsTime - localTime);
          } else {
            BBLog.debug(TAG, 10, "syncGpsTime: found gps time differs more than a year from local time, so not using it");
          }
        }
      } else {
        BBLog.debug(TAG, 10, "syncGpsTime: GPS not enabled");
      }
    } else {
      BBLog.debug(TAG, 10, "syncGpsTime: no context provided");
    }

    return result;
  }

  public static synchronized boolean syncSntpTime() {
    return syncSntpTime(0);
  }

  /**
   * Follows the same pattern as the GPS version; on a first failure it falls back to the server
   * offset, whose call starts no retry threads of its own.
   */
  protected static synchronized boolean syncSntpTime(final int retryAttempt) {
    boolean success = false;

    int result = calcSntpTimeOffset();
    if (result != Integer.MIN_VALUE) {
      setLocalTimeOffsetSntp(result);
      success = true;
    }

    boolean previousSync = isSntpSynced();
    if (!previousSync) {
      setSntpSynced(success);
    }

    if (success) {
      synchronized (mTimeListenerListSyncObj) {
        for (IBBTimeListener listener : getTimeListenerList()) {
          listener.onSntpTimeSynced();
        }
      }
    }

    if (!success) {
      BBLog.debug(TAG, 10, "syncSntpTime: no succesful sync");
      if (!previousSync) {
        BBLog.debug(TAG, 10, "syncSntpTime: cascading to server time");
        syncServerTime(getMaxRetryAttempts());
        setLocalTimeOffsetSntp(getLocalTimeOffsetServer());
      }

      if (retryAttempt < getMaxRetryAttempts()) {
        BBLog.debug(TAG, 10, "syncSntpTime: retrying sntp sync after retry interval");
        new Thread("syncSntpTimeRetry" + retryAttempt) {
          @Override
          public void run() {
            try {
              Thread.sleep(getRetryInterval());
            } catch (InterruptedException e) {
              BBLog.debug(TAG, 5, "syncSntpTime thread interupted");
            }
            BBLog.debug(TAG, 10, "syncSntpTime: retrying sntp sync (retry attempts = " + (retryAttempt + 1) + ")");
            try {
              syncSntpTime(retryAttempt + 1);
            } catch (BBContextNotProvidedException ex) {
              BBLog.error(TAG, "Context not provided while trying to call syncSNTPTime", ex);
            }
          }
        }.start();
      }
    }

    return success;
  }

  /**
   * Returns Integer.MIN_VALUE unless a context exists, BBNetwork reports a connection, and at
   * least one server answers within the timeout.
   */
  public static synchronized int calcSntpTimeOffset() {
    BBLog.info(TAG, 3, "calcSntpTimeOffset: called");
    int result = Integer.MIN_VALUE;
    if (getContext() != null && BBNetwork.isConnected(getContext())) {
      long startRequest = System.currentTimeMillis();
      List<BBTimeSntpRunnable> sntpRunnableList = new ArrayList<>();
      for (String timeServer : getSntpServerList()) {
        BBTimeSntpRunnable sntpRunnable = new BBTimeSntpRunnable(timeServer);
        sntpRunnableList.add(sntpRunnable);
        // One thread is started per server and none is joined or stopped, so late answers are
        // simply ignored once polling ends.
        new Thread(sntpRunnable).start();
      }
      List<BBTimeSntpRunnable> foundSntp = new ArrayList<>();
      int numberOfFound = 0;
      int minNumberOfFound = 5;
      while (numberOfFound < minNumberOfFound && (System.currentTimeMillis() - startRequest) < getTimeout()) {
        try {
          Thread.sleep(250);
        } catch (InterruptedException e) {
          BBLog.debug(TAG, 5, "syncSntpTime thread interupted");
        }
        // take at most one newly answered server per polling round
        takeOneAnswer:
        for (BBTimeSntpRunnable sntpRunnable : sntpRunnableList) {
          if (sntpRunnable.success != null && sntpRunnable.success && sntpRunnable.foundSntpDate != null) {
            synchronized (mSntpSyncObj) {
              // A runnable that has already been counted is skipped, so the loop moves on to the
              // next one that answered.
              if (!foundSntp.contains(sntpRunnable)) {
                foundSntp.add(sntpRunnable);
                numberOfFound++;
                break takeOneAnswer;
              }
            }
          }
        }
      }

      synchronized (mSntpSyncObj) {
        if (foundSntp.size() > 0) {
          int middleIndex;
          // Sorted by each runnable's foundSntpDate, so the chosen entry is the median by that
          // date.
          Collections.sort(foundSntp, new Comparator<BBTimeSntpRunnable>() {
            @Override
            public int compare(BBTimeSntpRunnable x, BBTimeSntpRunnable y) {
              return x.foundSntpDate.compareTo(y.foundSntpDate);
            }
          });

          // use the median of the found server times
          middleIndex = foundSntp.size() / 2;
          // The offset is that runnable's foundSntpDate minus its foundDate, narrowed to int with
          // no range check at this point.
          result = (int) (foundSntp.get(middleIndex).foundSntpDate.getTime() - foundSntp.get(middleIndex).foundDate.getTime());
        } else {
          BBLog.debug(TAG, 10, "syncSntpTime: no sntp time found within timeout");
        }

        return result;
      }
    } else {
      BBLog.debug(TAG, 10, "syncSntpTime: Context not provided or no network connection");
    }

    return result;
  }

  public static synchronized boolean syncServerTime() {
    return syncServerTime(0);
  }

  /**
   * Requires a communication handler, a context, a network connection and a method name; otherwise
   * it returns Integer.MIN_VALUE without sending anything.
   */
  public static synchronized int calcServerTimeOffset() {
    int result = Integer.MIN_VALUE;
    if (getServerCommunicationHandler() != null && getContext() != null && BBNetwork.isConnected(getContext()) && getServerTimeMethod() != null) {
      BBTimeServerMessageCallback callback = new BBTimeServerMessageCallback();
      try {
        BBServerMessage message = BBServerMessage.initServerMessage(getServerTimeMethod(), new HashMap(), callback,
            Integer.valueOf(1000), Boolean.valueOf(true));

        long startRequest = System.currentTimeMillis();
        getServerCommunicationHandler().pushServerMessage(message);

        // Waits until the callback reports a success value or the timeout passes; afterwards only
        // the presence of a callback message decides whether a reply is used.
        while (callback.getSuccessful() == null && (System.currentTimeMillis() - startRequest) < getTimeout()) {
          try {
            Thread.sleep(250);
          } catch (InterruptedException e) {
            BBLog.debug(TAG, 5, "syncServerTime thread interupted");
          }
        }
        if (callback.getCallbackMessage() == null) {
          BBLog.debug(TAG, 10, "syncServerTime: no server time found within timeout");
        } else {
          Date serverTime = null;
          // The reply must carry a String under the key "timestamp", which is converted by
          // parseServerTimeStringToDate.
          String serverTimeString = (String) callback.mCallbackMessage.getResponseArguments().get("timestamp");
          if (serverTimeString != null) {
            try {
              serverTime = parseServerTimeStringToDate(serverTimeString);
            } catch (ParseException e) {
              BBLog.error(TAG, "error while parsing time string received from server", e);
            }
          }
          // The send date, the receive date and a parsed timestamp are all needed; if any is
          // missing the result stays Integer.MIN_VALUE.
          if (callback.mCallbackMessage.getSendDate() != null && callback.mCallbackMessage.getResponseReceivedDate() != null
              && serverTime != null) {
            // The timestamp is moved forward by half the round trip and compared with the local
            // time the reply arrived at. Example: sent at 1000 and received at 1400 gives 200.
            // Then a server stamp of 5000 gives 5000 - 1400 + 200 = 3800.
            long roundTripOffset = ((callback.mCallbackMessage.getResponseReceivedDate().getTime() - callback.mCallbackMessage.getSendDate().getTime()) / 2);
            long localTime = callback.mCallbackMessage.getResponseReceivedDate().getTime();
            result = (int) (serverTime.getTime() - localTime + roundTripOffset);
          }
        }

      } catch (BBServerMessageIncorrectArgumentTypeException e) {
        BBLog.error(TAG, "Unknown service protocol when sending time sync message to server", e);
      }
    } else {
      BBLog.debug(TAG, 10,
          "syncServerTime: Context not provided, server communication manager not provided or server time method not provided or no network connection");
    }

    return result;
  }

  /**
   * The server is the last source in the fallback chain, so a failure here only leads to a retry
   * thread.
   */
  protected static synchronized boolean syncServerTime(final int retryAttempt) {
    boolean success = false;

    int result = calcServerTimeOffset();
    if (result != Integer.MIN_VALUE) {
      setLocalTimeOffsetServer(result);
      success = true;
    }

    boolean previousSync = isServerSynced();
    if (!previousSync) {
      setServerSynced(success);
    }

    if (success) {
      synchronized (mTimeListenerListSyncObj) {
        for (IBBTimeListener listener : getTimeListenerList()) {
          listener.onServerTimeSynced();
        }
      }
    }

    if (!success) {
      BBLog.debug(TAG, 10, "syncServerTime: no succesful sync");

      if (retryAttempt < getMaxRetryAttempts()) {
        BBLog.debug(TAG, 10, "syncServerTime: retrying server sync after retry interval");
        new Thread("syncServerTimeRetry" + retryAttempt) {
          @Override
          public void run() {
            try {
              Thread.sleep(getRetryInterval());
            } catch (InterruptedException e) {
              BBLog.debug(TAG, 5, "syncServerTime thread interupted");
            }
            try {
              BBLog.debug(TAG, 10, "syncServerTime: retrying server sync (retry attempts = " + (retryAttempt + 1) + ")");
              syncServerTime(retryAttempt + 1);
            } catch (BBContextNotProvidedException ex) {
              BBLog.error(TAG, "Context not provided while trying to call syncServerTime", ex);
            }
          }
        }.start();
      }
    }

    return success;
  }

  /**
   * The && stops at the first failure. Example: if GPS fails, SNTP and the server are not called
   * directly, though the GPS fallback may still have reached them.
   */
  public static synchronized boolean syncAll() {
    boolean success = true;

    success = success && syncGpsTime();
    success = success && syncSntpTime();
    success = success && syncServerTime();

    return success;
  }

  public static void startIntervalSyncGpsTime() {
    setIntervalSyncGpsStarted(true);
    updateSyncThread();
  }

  public static void stopIntervalSyncGpsTime() {
    setIntervalSyncGpsStarted(false);
    updateSyncThread();
  }

  public static void startIntervalSyncSntpTime() {
    setIntervalSyncSntpStarted(true);
    updateSyncThread();
  }

  public static void stopIntervalSyncSntpTime() {
    setIntervalSyncSntpStarted(false);
    updateSyncThread();
  }

  public static void startIntervalSyncServerTime() {
    setIntervalSyncServerStarted(true);
    updateSyncThread();
  }

  public static void stopIntervalSyncServerTime() {
    setIntervalSyncServerStarted(false);
    updateSyncThread();
  }

  /**
   * All three flags are replaced together before one updateSyncThread call, so passing false for
   * all three stops the round thread.
   */
  public static void startIntervalSync(boolean startIntervalSyncGps, boolean startIntervalSyncSntp, boolean startIntervalSyncServer) {
    setIntervalSyncGpsStarted(startIntervalSyncGps);
    setIntervalSyncSntpStarted(startIntervalSyncSntp);
    setIntervalSyncServerStarted(startIntervalSyncServer);
    updateSyncThread();
  }

  public static void startIntervalSyncAll() {
    setIntervalSyncGpsStarted(true);
    setIntervalSyncSntpStarted(true);
    setIntervalSyncServerStarted(true);
    updateSyncThread();
  }

  public static void stopIntervalSyncAll() {
    setIntervalSyncGpsStarted(false);
    setIntervalSyncSntpStarted(false);
    setIntervalSyncServerStarted(false);
    updateSyncThread();
  }

  /**
   * Prefers the GPS offset, then SNTP, then server, and uses the plain device clock when no source
   * has synced.
   */
  public static Date getSyncedTime() {
    if (isGpsSynced()) {
      return getGpsTime();
    } else if (isSntpSynced()) {
      return getSntpTime();
    } else if (isServerSynced()) {
      return getServerTime();
    } else {
      return getLocalTime();
    }
  }

  public static Date getGpsTime() {
    // Example: an offset of 3800 and a device clock of 10000 give 13800.
    return new Date(System.currentTimeMillis() + mLocalTimeOffsetGps);
  }

  public static Date getSntpTime() {
    return new Date(System.currentTimeMillis() + mLocalTimeOffsetSntp);
  }

  public static Date getServerTime() {
    return new Date(System.currentTimeMillis() + mLocalTimeOffsetServer);
  }

  public static Date getLocalTime() {
    return new Date();
  }

  /**
   * Uses the same order of preference as getSyncedTime, returning epoch milliseconds instead of a
   * Date.
   */
  public static long getSyncedTimeLong() {
    if (isGpsSynced()) {
      return getGpsTimeLong();
    } else if (isSntpSynced()) {
      return getSntpTimeLong();
    } else if (isServerSynced()) {
      return getServerTimeLong();
    } else {
      return getLocalTimeLong();
    }
  }

  public static long getGpsTimeLong() {
    return System.currentTimeMillis() + mLocalTimeOffsetGps;
  }

  public static long getSntpTimeLong() {
    return System.currentTimeMillis() + mLocalTimeOffsetSntp;
  }

  public static long getServerTimeLong() {
    return System.currentTimeMillis() + mLocalTimeOffsetServer;
  }

  public static long getLocalTimeLong() {
    return System.currentTimeMillis();
  }

  /**
   * Converts a server string with a '+' offset to the formatter's pattern. Example:
   * "…T10:00:00.123456+01:00" becomes "…T10:00:00.123+0100". Strings without '+' are parsed
   * unchanged.
   */
  public static Date parseServerTimeStringToDate(String serverTimeString) throws ParseException {
    // java's simpledateformat, as implemented, cannot deal with timezone values with ":"
    if (serverTimeString.contains("+")) {
      // remove ":" in zone offset
      int index = serverTimeString.indexOf(':', serverTimeString.indexOf('+'));
      serverTimeString = serverTimeString.substring(0, index) + serverTimeString.substring(index + 1);
    }

    if (serverTimeString.contains("+")) {
      // cut the fractional seconds down to milliseconds
      int indexPoint = serverTimeString.indexOf('.');
      // This assumes a '.' is followed by at least three fraction digits before the '+', because
      // the cut keeps exactly three digits after the point.
      int indexPlus = serverTimeString.indexOf('+');
      serverTimeString = serverTimeString.substring(0, indexPoint + 4) + serverTimeString.substring(indexPlus);
    }

    SimpleDateFormat format = getUtcDateformat();
    // Parsing locks on the shared formatter, because SimpleDateFormat keeps mutable state while it
    // parses.
    synchronized (format) {
      return format.parse(serverTimeString);
    }
  }

  /**
   * Produces the form the server uses. Example: the formatter writes "…T10:00:00.123+0000", and
   * this method returns "…T10:00:00.123+00:00".
   */
  public static String parseDateToServerTimeString(Date date) {
    String timeString;
    SimpleDateFormat format = getUtcDateformat();
    synchronized (format) {
      timeString = format.format(date);
    }
    // add ":" in zone offset
    timeString = timeString.substring(0, timeString.length() - 2) + ":"
        + timeString.substring(timeString.length() - 2, timeString.length());
    return timeString;
  }
}
