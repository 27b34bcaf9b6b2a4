/*
 * Listens to NMEA sentences and, whenever one carries a valid UTC date and time, stores that
 * instant in nmeaDate and the device clock at arrival in foundDate, so the two can be compared.
 * parseDate accepts only RMC sentences with status A and ZDA sentences. Any other sentence, or one
 * with short or unparsable fields, leaves both fields unchanged.
 */
package com.zalvino.blockbox.bbtime;

import android.location.OnNmeaMessageListener;

import com.zalvino.blockbox.bbcommon.log.BBLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Keeps the UTC date and time of the latest valid RMC or ZDA sentence, and the local wall-clock
 * time it arrived at.
 */
public class BBTimeNmeaListener implements OnNmeaMessageListener {
	protected static final String TAG = BBTimeNmeaListener.class.getSimpleName();
	public Date nmeaDate = null;
	public Date foundDate = null;

	@Override
	public void onNmeaMessage(String message, long timestamp) {
		// The arrival time is taken before parsing, so parsing time does not count toward it.
		Date arrived = new Date();
		Date date = parseDate(message);
		if (date != null) {
			foundDate = arrived;
			nmeaDate = date;
			BBLog.debug(TAG, 10, "nmea date found");
		}
	}

	// $--RMC,hhmmss.ss,A,...,ddmmyy,... (status A is valid) or $--ZDA,hhmmss.ss,dd,mm,yyyy,...
	protected static Date parseDate(String sentence) {
		if (sentence == null || !sentence.startsWith("$") || sentence.length() < 6) {
			return null;
		}
		String[] fields = sentence.trim().split("\\*")[0].split(",");
		// Skips "$" and the two-letter talker id, so GP, GN and other prefixes all match.
		String type = fields[0].substring(3);
		String time;
		String date;
		if (type.equals("RMC") && fields.length > 9 && "A".equals(fields[2])) {
			time = fields[1];
			date = fields[9];
		} else if (type.equals("ZDA") && fields.length > 4) {
			time = fields[1];
			date = fields[2] + fields[3] + fields[4];
		} else {
			return null;
		}
		if (time.length() < 6 || date.length() < 6) {
			return null;
		}
		// A six-character date is read as ddMMyy and any other length as ddMMyyyy. Non-lenient
		// parsing rejects out-of-range values such as month 13.
		SimpleDateFormat format = new SimpleDateFormat(date.length() == 6 ? "ddMMyyHHmmss" : "ddMMyyyyHHmmss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		format.setLenient(false);
		try {
			long millis = 0;
			int dot = time.indexOf('.');
			if (dot >= 0 && dot + 1 < time.length()) {
				// The pattern covers only whole seconds, so the fraction is added separately:
				// ".25" adds 250 ms.
				millis = Math.round(Double.parseDouble("0" + time.substring(dot)) * 1000);
			}
			return new Date(format.parse(date + time.substring(0, 6)).getTime() + millis);
		} catch (ParseException | NumberFormatException e) {
			return null;
		}
	}
}
