package com.zalvino.blockbox.bbtime;

import android.os.SystemClock;

import com.zalvino.blockbox.bbcommon.log.BBLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Simple SNTP client (RFC 4330). One instance is shared by several threads, each of which calls
 * requestTime and then reads its own result through the getters.
 */
public class BBSNTPClient {
  protected static final String TAG = BBSNTPClient.class.getSimpleName();

  protected static final int NTP_PORT = 123;
  protected static final int NTP_PACKET_SIZE = 48;
  protected static final int NTP_MODE_CLIENT = 3;
  protected static final int NTP_VERSION = 3;
  protected static final int ORIGINATE_TIME_OFFSET = 24;
  protected static final int RECEIVE_TIME_OFFSET = 32;
  protected static final int TRANSMIT_TIME_OFFSET = 40;
  // seconds from 1900 (NTP epoch) to 1970 (Java epoch)
  protected static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

  // the result of the last request of each thread: {ntp time, elapsedRealtime at the reply}
  protected final ThreadLocal<long[]> mResult = ThreadLocal.withInitial(() -> new long[2]);

  /**
   * Sends one SNTP request to host and waits up to timeoutMs for the reply. Returns true when a
   * valid reply arrived.
   */
  public boolean requestTime(String host, int timeoutMs) {
    try (DatagramSocket socket = new DatagramSocket()) {
      socket.setSoTimeout(timeoutMs);
      InetAddress address = InetAddress.getByName(host);
      byte[] buffer = new byte[NTP_PACKET_SIZE];
      DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);
      buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

      long requestTime = System.currentTimeMillis();
      long requestTicks = SystemClock.elapsedRealtime();
      writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
      socket.send(request);

      DatagramPacket response = new DatagramPacket(buffer, buffer.length);
      socket.receive(response);
      long responseTicks = SystemClock.elapsedRealtime();
      long responseTime = requestTime + (responseTicks - requestTicks);

      int mode = buffer[0] & 0x7;
      int stratum = buffer[1] & 0xff;
      long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
      if ((mode != 4 && mode != 5) || stratum == 0 || transmitTime == 0) {
        BBLog.debug(TAG, 10, "invalid sntp reply from " + host);
        return false;
      }
      long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
      long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
      // offset = ((receive - originate) + (transmit - response)) / 2
      long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;

      long[] result = mResult.get();
      result[0] = responseTime + clockOffset;
      result[1] = responseTicks;
      return true;
    } catch (Exception e) {
      BBLog.debug(TAG, 10, "sntp request to " + host + " failed: " + e);
      return false;
    }
  }

  /** The server's time in epoch milliseconds at the reply of this thread's last request. */
  public long getNtpTime() {
    return mResult.get()[0];
  }

  /** SystemClock.elapsedRealtime() at the reply of this thread's last request. */
  public long getNtpTimeReference() {
    return mResult.get()[1];
  }

  protected static long read32(byte[] buffer, int offset) {
    long value = 0;
    for (int i = 0; i < 4; i++) {
      value = (value << 8) | (buffer[offset + i] & 0xff);
    }
    return value;
  }

  protected static long readTimeStamp(byte[] buffer, int offset) {
    long seconds = read32(buffer, offset);
    long fraction = read32(buffer, offset + 4);
    if (seconds == 0 && fraction == 0) {
      return 0;
    }
    return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);
  }

  protected static void writeTimeStamp(byte[] buffer, int offset, long time) {
    long seconds = time / 1000L + OFFSET_1900_TO_1970;
    long fraction = (time % 1000L) * 0x100000000L / 1000L;
    for (int i = 3; i >= 0; i--) {
      buffer[offset + i] = (byte) (seconds & 0xff);
      buffer[offset + 4 + i] = (byte) (fraction & 0xff);
      seconds >>= 8;
      fraction >>= 8;
    }
  }
}
