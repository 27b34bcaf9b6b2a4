/*
 * Orders server messages for the sorted queue and decides which messages that queue treats as the
 * same element.
 */
package com.zalvino.blockbox.bbcommunication.messagequeue;

import com.zalvino.blockbox.bbcommon.communication.BBServerMessage;

import java.util.Comparator;

public class BBServerMessageQueueSortedTreeComparator implements Comparator<BBServerMessage> {
	protected static final String TAG = BBServerMessageQueueSortedTreeComparator.class.getSimpleName();
	
	/*
	 * This comparator orders messages with priority desc
	 * date asc, id asc
	 */
	public int compare(BBServerMessage msg1, BBServerMessage msg2) {
		// Equal ids mean the same element, whatever the priority or date; two null ids also count
		// as equal.
		if (msg1.getId() == msg2.getId() || (msg1.getId() != null && msg1.getId().equals(msg2.getId()))) return 0;
		if (msg1.getPriority() > msg2.getPriority()) return -1;
		if (msg1.getPriority() < msg2.getPriority()) return 1;
		int res = msg1.getCreatedDate().compareTo(msg2.getCreatedDate());
		if (res == 0) {
			// Check ids
			if ((msg1.getId()).intValue() < (msg2.getId()).intValue()) return -1;
			return 1;
		}
		return res;
	}

}
