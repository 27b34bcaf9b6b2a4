/*
 * Priority queue of server messages kept in a TreeSet sorted by
 * BBServerMessageQueueSortedTreeComparator, with each access guarded by one lock object. Taking a
 * message does not remove it: getNextServerMessage only switches the first QUEUED entry to
 * IN_PROGRESS. That entry stays in the set until removeServerMessage removes it. Clearing drops
 * the whole set, and getQueue builds a new empty one on the next access.
 */
package com.zalvino.blockbox.bbcommunication.messagequeue;

import com.zalvino.blockbox.bbcommon.communication.BBServerMessage;
import com.zalvino.blockbox.bbcommon.communication.BB_SERVER_MESSAGE_STATUS;

import java.util.Iterator;
import java.util.TreeSet;

public class BBServerMessageQueueSortedTree implements IBBServerMessageQueue {
	protected  static final String TAG = BBServerMessageQueueSortedTree.class.getSimpleName();
	protected TreeSet<BBServerMessage> mQueue;
	protected final Object mQueueSyncObj = new Object();
	public TreeSet<BBServerMessage> getQueue() {
		// locked, so a pushing thread and a communication thread can't each create a set
		synchronized (mQueueSyncObj) {
			if (mQueue == null) mQueue = new TreeSet<BBServerMessage>(new BBServerMessageQueueSortedTreeComparator());
			return mQueue;
		}
	}
	protected void setQueue(TreeSet<BBServerMessage> queue) {
		this.mQueue = queue;
	}
	protected BBServerMessageQueueSortedTree() {
	}
	public static BBServerMessageQueueSortedTree  initServerMessageQueueSortedTree () {
		return new BBServerMessageQueueSortedTree();
	}
	/**
	 * A message whose id is already in the set is not added, because the comparator returns 0 for
	 * equal ids, yet its status is still set. Changing the status never reorders the set, since
	 * the comparator ignores status.
	 */
	@Override
	public void pushServerMessage(BBServerMessage serverMessage) {
		TreeSet<BBServerMessage> queue = this.getQueue();
		synchronized (mQueueSyncObj) {
			queue.add(serverMessage);
			// 0 => ready to be processed
			serverMessage.setStatus(BB_SERVER_MESSAGE_STATUS.QUEUED);
		}
	}
	/**
	 * Scans in comparator order, so the first match is the highest-priority, oldest ready message.
	 * It returns null when nothing is QUEUED, and also on an empty set.
	 */
	@Override
	public BBServerMessage getNextServerMessage() {
		BBServerMessage serverMessage = null;
		TreeSet<BBServerMessage> queue = this.getQueue();
		synchronized (mQueueSyncObj) {
			for (Iterator<BBServerMessage> iterator = queue.iterator(); iterator.hasNext(); ) {
				serverMessage = iterator.next();
				// take the first message ready to be processed (0) and mark it as being processed (1)
				if (serverMessage.getStatus() == BB_SERVER_MESSAGE_STATUS.QUEUED) {
					serverMessage.setStatus(BB_SERVER_MESSAGE_STATUS.IN_PROGRESS);
					break;
				}
				serverMessage = null;
			}
		}
		return serverMessage;
	}
	@Override
	public void updateStatusServerMessage(BBServerMessage serverMessage) {
	}
	@Override
	public void removeServerMessage(BBServerMessage serverMessage) {
		TreeSet<BBServerMessage> queue = this.getQueue();
		synchronized (mQueueSyncObj) {
			queue.remove(serverMessage);
		}
	}
	/**
	 * The set is dropped rather than cleared; a later size() recreates it and returns 0.
	 */
	@Override
	public void removeAllServerMessages() {
		synchronized (mQueueSyncObj) {
			this.setQueue(null);
		}
	}
	@Override
	public int size() {
		int size;
		TreeSet<BBServerMessage> queue = this.getQueue();
		synchronized (mQueueSyncObj) {
			size = queue.size();
		}
		return size;
	}	
}
