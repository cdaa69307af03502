package coreservices.cloud;

import coreservices.pubsub.PublicationReportImpl;
import coreservices.pubsub.PublicationReportPubSubTopic;
import coreservices.time.Clock;
import coreservices.time.ClockListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mitetec.os.Handler;
import mitetec.os.RemoteException;
import mitetec.os.SystemClock;
import mitetec.util.Log;

/**
 * Keeps messages that are waiting for sending and messages that are waiting
 * for a retry. Messages are removed when taken for sending, when their time to
 * live expires, when replaced by a newer message or when the queues overflow.
 * 
 */
class MessageRecordList {

	private final String LOG_TAG;

	private static final int MAX_QUEUE_SIZE = 1000;

	private static final int TIMER_PURGE_COUNT = 100;

	// Error messages
	private static final String MSG_TTL_EXPIRED = "Time to live expired";

	private static final String MSG_REPLACED = "Replaced by newer message";

	private static final String MSG_LIST_OVERFLOW = "Queue overflow, oldest message removed";

	/** List with messages waiting for being sent */
	private final List<MessageRecord> mSendingQueue = new ArrayList<MessageRecord>();

	/** List with messages waiting for a retry */
	private final List<MessageRecord> mRetryQueue = new ArrayList<MessageRecord>();

	/** Object to sync on when accessing lists */
	private final Object mListSync = new Object();

	/** Object to sync on when accessing timers */
	private final Object mTimerSync = new Object();

	private Timer mQueueTimer = new Timer("MessageRecordList");

	private RetryTimerTask mRetryTimerTask;

	private TtlTimerTask mTtlTimerTask;

	private int mCancelCount = 0;

	/**
	 * Handler, if set, to be notified when a message is added for sending
	 */
	private Handler mHandler = null;

	private int mMsgId = 0;

	private Clock mSystemClock = null;

	/**
	 * @param logTag
	 *            Tag to use when logging
	 */
	MessageRecordList(String logTag) {
		LOG_TAG = logTag;
		mSystemClock = Clock.getSystemClock();
		// The listener field is already set here, because field initializers run before the
		// constructor body.
		mSystemClock.addListener(mSystemClockListener);
	}

	/**
	 * Set information needed in order to send a message to the associated
	 * handler when new messages are added to the queue.
	 * 
	 * @param handler
	 *            Handler to be notified
	 * @param msgId
	 *            Message ID used when sending the message to the handler
	 */
	void setNotificationMsg(Handler handler, int msgId) {
		mHandler = handler;
		mMsgId = msgId;
	}

	/**
	 * Add a message to the list of messages waiting for sending, after all
	 * messages with the same or a higher priority.
	 * 
	 * @param msgRec
	 *            Message to add
	 * @return <code>true</code> if message was accepted
	 */
	boolean addForSending(MessageRecord msgRec) {
		if (null == msgRec) {
			return false;
		}
		synchronized (mListSync) {
			int priority = msgRec.getMsgConfig().getPriority();
			int index = mSendingQueue.size();
			while (index > 0) {
				index--;
				// Walks back from the tail and inserts after the last entry whose priority is
				// greater than or equal to the new one. The queue stays ordered from highest to
				// lowest priority value, first in first out within a priority. Example: priorities
				// [5,3,3,1] plus a new 3 gives index 3, so [5,3,3,3,1]. An empty queue gives index
				// 0.
				if (priority <= mSendingQueue.get(index).getMsgConfig()
						.getPriority()) {
					index++;
					break;
				}
			}
			mSendingQueue.add(index, msgRec);
			Log.d(LOG_TAG, "addForSending: " + msgRec + " at " + index
					+ " queue " + mSendingQueue.size());
		}
		if (msgRec.getMsgConfig().isReplacePrevious()) {
			deleteAllPreviousMessages(msgRec);
		}
		scheduleTtlTimer(msgRec);
		if (null != mHandler) {
			mHandler.obtainMessage(mMsgId).sendToTarget();
		}
		// Make sure the message list don't become too long
		if (mSendingQueue.size() + mRetryQueue.size() > MAX_QUEUE_SIZE) {
			deleteOldestMessage();
		}
		// Timer.purge drops cancelled tasks from the timer queue.
		if (mCancelCount > TIMER_PURGE_COUNT) {
			Log.d(LOG_TAG, "timer purge");
			mCancelCount = 0;
			mQueueTimer.purge();
		}
		return true;
	}

	/**
	 * Find the message with the highest priority which is first in placed in
	 * the list of messages waiting for sending. This message is removed from
	 * the list before it is returned.
	 * 
	 * @return Message to be sent, or <code>null</code> if no messages is
	 *         waiting for being sent.
	 */
	MessageRecord getNextMessageForSending() {
		synchronized (mListSync) {
			if (mSendingQueue.size() > 0) {
				// Note: Hardcoded taking first element in the list
				MessageRecord msgRec = mSendingQueue.remove(0);
				Log.d(LOG_TAG,
						"getNextMessageForSending: " + msgRec.toStringShort());
				return msgRec;
			}
		}
		return null;
	}

	/**
	 * Add a message to the list with messages that will be retried later.
	 * 
	 * @param msgRec
	 *            Message to add
	 * @return <code>true</code> if message was accepted
	 */
	boolean addForRetry(MessageRecord msgRec) {
		if (null == msgRec) {
			return false;
		}
		synchronized (mListSync) {
			mRetryQueue.add(msgRec);
			Log.d(LOG_TAG, "addForRetry: " + msgRec.toStringShort() + " queue "
					+ mRetryQueue.size());
		}
		scheduleTtlTimer(msgRec);
		scheduleRetryTimer(msgRec);
		return true;
	}

	/**
	 * Set a timer for the next message in the retry queue.
	 * 
	 */
	private void initTimerForNextRetry() {
		MessageRecord nextMsg = null;

		//
		// Find the next message
		//
		// Find the message first in time in the retry list
		synchronized (mListSync) {
			if (mRetryQueue.size() > 0) {
				// Finds the earliest next retry time. On a tie, the message nearest the head of
				// the list wins.
				nextMsg = mRetryQueue.get(0);
				for (MessageRecord msgRec : mRetryQueue) {
					if (msgRec.getNextRetry() < nextMsg.getNextRetry()) {
						nextMsg = msgRec;
					}
				}
			}
		}

		//
		// Start the timer for message in retry list
		//
		if (null != nextMsg) {
			scheduleRetryTimer(nextMsg);
		}
	}

	/**
	 * Set a timer for the next Time to Live expiration
	 * 
	 */
	private void initTimerForNextTtl() {
		MessageRecord nextMsg = null;
		long nextTtl = 0;

		//
		// Find next message in sending queue
		//
		synchronized (mListSync) {
			for (MessageRecord msgRec : mSendingQueue) {
				if (msgRec.getTtlExpiry() != 0
						&& (msgRec.getTtlExpiry() < nextTtl || 0 == nextTtl)) {
					nextMsg = msgRec;
					nextTtl = msgRec.getTtlExpiry();
				}
			}
			//
			// Find next message in retry queue
			//
			for (MessageRecord msgRec : mRetryQueue) {
				if (msgRec.getTtlExpiry() != 0
						&& (msgRec.getTtlExpiry() < nextTtl || 0 == nextTtl)) {
					nextMsg = msgRec;
					nextTtl = msgRec.getTtlExpiry();
				}
			}
		}

		if (null != nextMsg) {
			scheduleTtlTimer(nextMsg);
		}
	}

	/**
	 * Replaces the timer and schedules the retry and Time to Live timers
	 * again. Called when the system clock has changed.
	 */
	private void reinitializeRetryAndTtlTimer() {
		synchronized (mTimerSync) {
			mCancelCount = 0;
			// A cancelled Timer cannot schedule again, so a new one is created and both timers are
			// set up from the current lists. The cancel count restarts because the old queue is
			// discarded.
			mQueueTimer.cancel();
			mRetryTimerTask = null;
			mTtlTimerTask = null;
			mQueueTimer = new Timer("MessageRecordList");
		}

		initTimerForNextRetry();
		initTimerForNextTtl();
	}

	/**
	 * Schedules a timer for the buffered message's next retry.
	 * <p>
	 * If a timer is already active for an earlier or equal retry time this
	 * method does nothing, otherwise the active timer is cancelled and a new
	 * one is scheduled.
	 * 
	 * @param msgRec
	 *            Message to schedule the retry timer for
	 */
	private void scheduleRetryTimer(MessageRecord msgRec) {
		synchronized (mTimerSync) {
			long uptimeMs = SystemClock.uptimeMillis();
			if (null != mRetryTimerTask) {
				// Only one retry task exists at a time. A still pending task for an earlier or
				// equal time is kept, and the rest are found again by initTimerForNextRetry when
				// it runs.
				if (mRetryTimerTask.mIsActive
						&& msgRec.getNextRetry() >= mRetryTimerTask.mMsgRec
								.getNextRetry()) {
					Log.d(LOG_TAG, "scheduleRetryTimer active: "
							+ mRetryTimerTask.mMsgRec.getId() + ", end: "
							+ mRetryTimerTask.mMsgRec.getNextRetry()
							+ ", uptime: " + uptimeMs);
					return;
				}
				mRetryTimerTask.cancel();
				// Cancelled tasks stay in the Timer queue until purge. The count lets
				// addForSending purge once more than TIMER_PURGE_COUNT have piled up.
				mCancelCount++;
			}
			mRetryTimerTask = new RetryTimerTask(msgRec);
			long delayMs = msgRec.getNextRetry() - uptimeMs;
			// A retry time already in the past runs at once. Timer.schedule throws
			// IllegalArgumentException for a negative delay.
			if (delayMs < 0) {
				delayMs = 0;
			}
			Log.d(LOG_TAG, "scheduleRetryTimer: " + msgRec.getId() + ", delay: "
					+ delayMs + ", uptime: " + uptimeMs);
			mQueueTimer.schedule(mRetryTimerTask, delayMs);
		}
	}

	/**
	 * Schedules a timer for the buffered message's Time to live expiration.
	 * <p>
	 * If a timer is already active for an earlier or equal expiry time this
	 * method does nothing, otherwise the active timer is cancelled and a new
	 * one is scheduled.
	 * 
	 * @param msgRec
	 *            Message to schedule the Time to live timer for
	 */
	private void scheduleTtlTimer(MessageRecord msgRec) {
		// A zero expiry means the message has no time to live, so no timer is needed.
		if (msgRec.getTtlExpiry() == 0) {
			return;
		}
		synchronized (mTimerSync) {
			long uptimeMs = SystemClock.uptimeMillis();
			if (null != mTtlTimerTask) {
				if (mTtlTimerTask.mIsActive
						&& msgRec.getTtlExpiry() >= mTtlTimerTask.mMsgRec
								.getTtlExpiry()) {
					Log.d(LOG_TAG, "scheduleTtlTimer active: "
							+ mTtlTimerTask.mMsgRec.getId() + ", end: "
							+ mTtlTimerTask.mMsgRec.getTtlExpiry()
							+ ", uptime: " + uptimeMs);
					return;
				}
				mTtlTimerTask.cancel();
				mCancelCount++;
			}
			mTtlTimerTask = new TtlTimerTask(msgRec);
			long delayMs = msgRec.getTtlExpiry() - uptimeMs;
			if (delayMs < 0) {
				delayMs = 0;
			}
			Log.d(LOG_TAG, "scheduleTtlTimer: " + msgRec.getId() + ", delay: "
					+ delayMs + ", uptime: " + uptimeMs);
			mQueueTimer.schedule(mTtlTimerTask, delayMs);
		}
	}

	/**
	 * Remove the message from the sending queue or the retry queue. If the
	 * message was found, the error message is used to send a PublicationReport
	 * to the observer included in the message record, if any.
	 * 
	 * @param msgRec
	 *            Message to remove
	 * @param errorMsg
	 *            Error message to send to observer, if any.
	 * @param errorCode
	 *            Error code, or a negative value if not available
	 */
	private void removeFromMessageRecordList(MessageRecord msgRec,
			String errorMsg, int errorCode) {
		boolean found = false;
		synchronized (mListSync) {
			if (mSendingQueue.contains(msgRec)) {
				mSendingQueue.remove(msgRec);
				Log.d(LOG_TAG,
						"removeFromMessageRecordListS: "
								+ msgRec.toStringShort());
				found = true;
			} else if (mRetryQueue.contains(msgRec)) {
				mRetryQueue.remove(msgRec);
				Log.d(LOG_TAG,
						"removeFromMessageRecordListR: "
								+ msgRec.toStringShort());
				found = true;
			}
		}
		// The observer is called outside the list lock, and only if this call removed the message.
		// A message already taken for sending gets no report.
		if (found) {
			notifyError(msgRec, errorMsg, errorCode);
		}
	}

	/**
	 * Notify observer about an error for the message. A negative error code
	 * is not set in the report.
	 * 
	 * @param msgRec
	 *            Message that failed
	 * @param errorMsg
	 *            Error message
	 * @param errorCode
	 *            Error code
	 */
	private void notifyError(MessageRecord msgRec, String errorMsg,
			int errorCode) {
		if (msgRec.getObserver() != null) {
			PublicationReportImpl publicationReport = new PublicationReportImpl(
					-1, errorMsg);
			// A negative code means no code, so the report carries only the message.
			if (errorCode >= 0) {
				publicationReport.setErrorCode(errorCode);
			}
			try {
				// The observer gets the same error twice, once as a plain report and once wrapped
				// as a pub/sub topic report. A RemoteException from the first call skips the
				// second.
				msgRec.getObserver().onError(msgRec.getPublicationId(),
						publicationReport);
				msgRec.getObserver()
						.onError(
								msgRec.getPublicationId(),
								new PublicationReportPubSubTopic(
										publicationReport));
			} catch (RemoteException e) {
			}
		}
	}

	/**
	 * Remove message from the retry queue.
	 * 
	 * @param msgRec
	 *            Message to remove
	 * @return <code>true</code> if a message was found
	 */
	private boolean removeFromRetryQueue(MessageRecord msgRec) {
		synchronized (mListSync) {
			if (mRetryQueue.contains(msgRec)) {
				mRetryQueue.remove(msgRec);
				Log.d(LOG_TAG,
						"removeFromRetryQueue: " + msgRec.toStringShort());
				return true;
			}
		}
		return false;
	}

	/**
	 * Remove all messages that wait for sending/retry that have the same
	 * messageId and were created before the given message
	 * 
	 * @param msgRec
	 *            Message whose attributes will be used as purge criteria.
	 */
	private void deleteAllPreviousMessages(MessageRecord msgRec) {
		if (null == msgRec || null == msgRec.getMessageId()) {
			return;
		}
		// Make copy to avoid having to hold lock
		String messageId = msgRec.getMessageId();
		long msgRecCreationTime = msgRec.getCreationTimeMs();

		List<MessageRecord> messages = new ArrayList<MessageRecord>();

		// Make a list of all messages that match the criteria
		synchronized (mListSync) {
			for (MessageRecord msg : mSendingQueue) {
				if (messageId.equals(msg.getMessageId())) {
					if (msg.getCreationTimeMs() < msgRecCreationTime) {
						messages.add(msg);
					}
				}
			}

			for (MessageRecord msg : mRetryQueue) {
				if (messageId.equals(msg.getMessageId())) {
					if (msg.getCreationTimeMs() < msgRecCreationTime) {
						messages.add(msg);
					}
				}
			}
		}

		// Delete all the messages in the list
		for (MessageRecord msg : messages) {
			removeFromMessageRecordList(msg, MSG_REPLACED, 903);
		}
	}

	/**
	 * Deletes oldest message that is waiting to be sent/resent.
	 */
	private void deleteOldestMessage() {
		long oldestCreationTime = Long.MAX_VALUE;
		MessageRecord oldestMsg = null;
		synchronized (mListSync) {
			for (MessageRecord msg : mSendingQueue) {
				if (msg.getCreationTimeMs() < oldestCreationTime) {
					oldestCreationTime = msg.getCreationTimeMs();
					oldestMsg = msg;
				}
			}
			for (MessageRecord msg : mRetryQueue) {
				if (msg.getCreationTimeMs() < oldestCreationTime) {
					oldestCreationTime = msg.getCreationTimeMs();
					oldestMsg = msg;
				}
			}
		}
		if (null != oldestMsg) {
			removeFromMessageRecordList(oldestMsg, MSG_LIST_OVERFLOW, 904);
		}
	}

	/**
	 * Timer task to be scheduled when a stored message is ready for resending.
	 * <p>
	 * The task is active until its run() method has been called.
	 * <p>
	 * When run, the task moves the message from the retry queue to the
	 * sending queue, if it is still in the retry queue, and then schedules the
	 * timer for the next message in the retry queue.
	 * 
	 */
	private class RetryTimerTask extends TimerTask {
		private final MessageRecord mMsgRec;

		private volatile boolean mIsActive = true;

		/**
		 * @param msgRec
		 *            Message to schedule for retry
		 */
		public RetryTimerTask(MessageRecord msgRec) {
			mMsgRec = msgRec;
		}

		@Override
		public void run() {
			// Cleared before rescheduling so this finished task does not block scheduleRetryTimer
			// from starting a task for a later retry time.
			mIsActive = false;
			// If the message was already removed (by TTL, replacement or overflow), it is not sent
			// again, but the next retry timer is still set up.
			if (removeFromRetryQueue(mMsgRec)) {
				addForSending(mMsgRec);
			}

			initTimerForNextRetry();
		}
	}

	/**
	 * Timer task to be scheduled when a stored messages time to live expires.
	 * <p>
	 * The task is active until its run() method has been called.
	 * <p>
	 * When run, the task removes the message from the sending queue or the
	 * retry queue (if still there) and then schedules the timer for the next
	 * Time to live expiration.
	 * 
	 */
	private class TtlTimerTask extends TimerTask {
		private final MessageRecord mMsgRec;

		private volatile boolean mIsActive = true;

		/**
		 * @param msgRec
		 *            Message whose Time to live is watched
		 */
		public TtlTimerTask(MessageRecord msgRec) {
			mMsgRec = msgRec;
		}

		@Override
		public void run() {
			// Cleared first so initTimerForNextTtl can schedule a task for a later expiry. A
			// message already sent is not found and gets no report.
			mIsActive = false;
			removeFromMessageRecordList(mMsgRec, MSG_TTL_EXPIRED, 901);
			initTimerForNextTtl();
		}
	}

	void stop() {
		mHandler = null;
		// The cancelled Timer rejects any later schedule call with IllegalStateException, so
		// nothing may be added after stop.
		mQueueTimer.cancel();
		if (mSystemClock != null) {
			mSystemClock.removeListener(mSystemClockListener);
		}
	}

	// Reschedules the timers when the system clock changes
	ClockListener mSystemClockListener = new ClockListener() {
		@Override
		public void onTimeChanged() {
			reinitializeRetryAndTtlTimer();
		}
	};
}
