/*
 * Turns a client channel into a request/response caller. Outgoing calls are wrapped as "c.[type]"
 * and sent. Each pending call is kept in concurrentCalls under the message id that the channel's
 * send returns. A pending call is resolved by a matching ".r" response, by the ticker's expiry
 * scan in run(), or by close(). Incoming messages that are not responses are unwrapped, passed to
 * the listener manager, and answered through a CallerHandle. open() must run before timed calls
 * can expire, because it starts the ticker.
 */
package org.gardavan.yee.caller.client;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.Validate;
import org.gardavan.util.thread.TickerThread;
import org.gardavan.yee.caller.CallerCallback;
import org.gardavan.yee.caller.CallerMessageUtils;
import org.gardavan.yee.caller.CallerPropsHelper;
import org.gardavan.yee.caller.YeeCallerHandle;
import org.gardavan.yee.caller.YeeCallerListener;
import org.gardavan.yee.caller.YeeCallerListenerManager;
import org.gardavan.yee.caller.YeeClientCaller;
import org.gardavan.yee.channel.HeartbeatPayload;
import org.gardavan.yee.channel.YeeChannelDataHandle;
import org.gardavan.yee.channel.YeeChannelListener;
import org.gardavan.yee.channel.YeeClientChannel;
import org.gardavan.yee.channel.YeeConnectionListener;
import org.gardavan.yee.exception.CallingThrowableException;
import org.gardavan.yee.exception.CallingTimeoutException;
import org.gardavan.yee.exception.CommunicationException;
import org.gardavan.yee.exception.ConcurrentCallingExceededException;
import org.gardavan.yee.exception.ConnectionException;
import org.gardavan.yee.message.YeeMessageUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runnable only so that the ticker thread can drive the expiry scan in run().
 */
public class YeeClientChannelCaller implements YeeClientCaller, Runnable {
	protected static final Logger logger = LoggerFactory
			.getLogger(YeeClientChannelCaller.class);

	/**
	 * callback() tries this many times to find the pending bean. A response can arrive before
	 * innerCall has stored the bean, because the message id is known only after send returns.
	 */
	protected static final int callBackMaxRetryTimes = 10;

	protected YeeClientChannel yeeChannel;

	protected InnerChannelListener innerChannelListener;

	protected int maxConcurrentCalls = CallerPropsHelper.DEFAULT_YC_CONCURRENT_MAX;

	protected long defaultExpiration = CallerPropsHelper.DEFAULT_YC_CALL_EXPIRATION;

	protected TickerThread tickerThread;

	/**
	 * Maps message id to pending call. Every access synchronizes on this map.
	 */
	protected Map<String, CallingBean> concurrentCalls = new HashMap<String, CallingBean>();

	public YeeClientChannelCaller(YeeClientChannel yeeChannel) {
		Validate.notNull(yeeChannel, "yeeChannel is null!");
		this.yeeChannel = yeeChannel;
		this.innerChannelListener = new InnerChannelListener();
		// Routes every incoming message from the channel through this caller's inner listener.
		yeeChannel.setMessageListener(this.innerChannelListener);
	}

	public YeeClientChannelCaller(YeeClientChannel yeeChannel,
			Properties properties) {
		this(yeeChannel);
		// The properties must be non-empty. Present values are clamped rather than rejected:
		// yc.concurrent.max=5 gives 20.
		Validate.notEmpty(properties, "properties is empty!");
		this.maxConcurrentCalls = CallerPropsHelper.getMaxConcurrent(properties);
		this.defaultExpiration = CallerPropsHelper.getCallingExpiration(properties);
	}

	/**
	 * @return the sourceId
	 */
	@Override
	public String getSourceId() {
		return yeeChannel.getSourceId();
	}

	public void open() throws ConnectionException {
		yeeChannel.open();
		// Repeated open() calls keep the existing ticker, so only one expiry scan runs. The 1000
		// passed here is the ticker's period argument.
		if (tickerThread == null) {
			tickerThread = new TickerThread("YeeClientChannelCaller", 1000, this);
			tickerThread.start();
		}
	}

	public void close() throws ConnectionException {
		if (tickerThread != null) {
			tickerThread.shutdown();
			tickerThread = null;
		}
		try {
			yeeChannel.close();
		} finally {
			// Without the ticker and the channel, no response or expiry reaches the pending calls,
			// so they fail here.
			List<CallingBean> pendingCallings;
			synchronized (concurrentCalls) {
				// The pending calls are snapshotted and cleared under the lock, and then failed
				// outside it. A late response then finds nothing in the map.
				pendingCallings = new LinkedList<CallingBean>(concurrentCalls.values());
				concurrentCalls.clear();
			}
			for (CallingBean callingBean : pendingCallings) {
				// A blocking caller rethrows this ConnectionException; an asynchronous caller
				// receives it as the callback object.
				callingBean.responseObject = new ConnectionException("Connection closed!");
				callingBean.callback();
			}
		}
	}

	@Override
	public void send(String dataType, Serializable obj)
			throws CommunicationException {
		CallerMessageUtils.validateDataType(dataType);
		// The type is not call-wrapped, so the receiver's CallerHandle sees no call and sends no
		// response.
		innerSend(YeeMessageUtils.DEST_SUPERIOR, dataType, obj);
	}

	protected String innerSend(String receiver, String dataType,
			Serializable obj) throws CommunicationException {
		// Dispatches on the runtime type to the channel's typed overloads and returns the message
		// id. null goes to the Serializable overload.
		if (obj == null) {
			return yeeChannel.send(receiver, dataType, obj);
		}
		if (obj instanceof String) {
			return yeeChannel.send(receiver, dataType, (String) obj);
		}
		if (obj instanceof byte[]) {
			return yeeChannel.send(receiver, dataType, (byte[]) obj);
		}
		return yeeChannel.send(receiver, dataType, obj);
	}

	@Override
	public Serializable call(String dataType, Serializable obj) throws Exception {
		// Only null is checked here. An empty or bracketed type is rejected in innerCall.
		Validate.notNull(dataType, "dataType is null!");
		return innerCall(YeeMessageUtils.DEST_SUPERIOR, dataType, obj, defaultExpiration, null);
	}

	@Override
	public Serializable call(String dataType, Serializable obj, long expiration)
			throws Exception {
		Validate.notNull(dataType, "dataType is null!");
		// The bounds are inclusive: 1000 and 300000 are accepted and 999 is rejected. Unlike the
		// properties path, an out-of-range value throws instead of being clamped.
		if (expiration < CallerPropsHelper.MIN_YC_CALL_EXPIRATION
				|| expiration > CallerPropsHelper.MAX_YC_CALL_EXPIRATION) {
			throw new IllegalArgumentException(String.format(
					"expiration should be > %d and < %d",
					CallerPropsHelper.MIN_YC_CALL_EXPIRATION,
					CallerPropsHelper.MAX_YC_CALL_EXPIRATION));
		}
		return innerCall(YeeMessageUtils.DEST_SUPERIOR, dataType, obj, expiration, null);
	}

	@Override
	public void call(String dataType, Serializable obj, CallerCallback callback)
			throws Exception {
		Validate.notNull(dataType, "dataType is null!");
		Validate.notNull(callback, "callback is null!");
		innerCall(YeeMessageUtils.DEST_SUPERIOR, dataType, obj, defaultExpiration, callback);
	}

	@Override
	public void call(String dataType, Serializable obj, long expiration,
			CallerCallback callback) throws Exception {
		Validate.notNull(dataType, "dataType is null!");
		if (expiration < CallerPropsHelper.MIN_YC_CALL_EXPIRATION
				|| expiration > CallerPropsHelper.MAX_YC_CALL_EXPIRATION) {
			throw new IllegalArgumentException(String.format(
					"expiration should be > %d and < %d",
					CallerPropsHelper.MIN_YC_CALL_EXPIRATION,
					CallerPropsHelper.MAX_YC_CALL_EXPIRATION));
		}
		Validate.notNull(callback, "callback is null!");
		innerCall(YeeMessageUtils.DEST_SUPERIOR, dataType, obj, expiration, callback);
	}

	protected Serializable innerCall(String receiver, String dataType,
			Serializable obj, long expiration, CallerCallback callback)
			throws Exception {
		CallerMessageUtils.validateDataType(dataType);
		// The limit is checked before anything is sent, so a refused call leaves no trace on the
		// channel.
		checkConcurrentCalls();
		// The bean keeps the bare type. Timeout messages, the limit report and CallerCallback
		// therefore see "foo", not "c.[foo]".
		CallingBean callingBean = new CallingBean(receiver, dataType,
				expiration, callback, obj);
		// call datatype
		dataType = CallerMessageUtils.callWrap(dataType);
		String messageId = innerSend(receiver, dataType, obj);
		// The id exists only after the send. A response that arrives before the put below is
		// caught by the retry loop in callback().
		callingBean.bindId(messageId);
		synchronized (concurrentCalls) {
			concurrentCalls.put(messageId, callingBean);
		}
		// An asynchronous call returns null at once. Its result reaches the CallerCallback later,
		// from the response thread, the ticker or close().
		if (callback != null) {
			return null;
		}
		// Blocks until a response, the ticker's timeout, close() or an interrupt releases the bean.
		callingBean.lock();
		// An Exception, whether remote or local (CallingTimeoutException, ConnectionException on
		// close, InterruptedException), is rethrown as is. Any other Throwable is wrapped in
		// CallingThrowableException.
		if (callingBean.responseObject instanceof Exception) {
			throw (Exception) callingBean.responseObject;
		} else if (callingBean.responseObject instanceof Throwable) {
			throw new CallingThrowableException(
					(Throwable) callingBean.responseObject);
		}
		// Any non-Throwable response, including null, is the call's result.
		return callingBean.responseObject;
	}

	protected void checkConcurrentCalls()
			throws ConcurrentCallingExceededException {
		// Below the limit the method returns at once. At the limit it counts pending calls per
		// bare type for the error message.
		Map<String, Integer> statisticMap = new HashMap<String, Integer>();
		synchronized (concurrentCalls) {
			if (concurrentCalls.size() < maxConcurrentCalls) {
				return;
			}
			for (CallingBean callingBean : concurrentCalls.values()) {
				Integer i = statisticMap.get(callingBean.dataType);
				if (i == null) {
					statisticMap.put(callingBean.dataType, 1);
					continue;
				}
				statisticMap.put(callingBean.dataType, i + 1);
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append("Waiting messages : ");
		for (Map.Entry<String, Integer> entry : statisticMap.entrySet()) {
			sb.append(entry.getKey());
			sb.append(":");
			sb.append(entry.getValue());
			sb.append(";");
		}
		// Example: with a limit of 100 made up of 60 "a" calls and 40 "b" calls, the message is
		// "Waiting messages : a:60;b:40;" in HashMap order.
		throw new ConcurrentCallingExceededException(sb.toString());
	}

	/**
	 * Removing the bean means a response arriving after a timeout or close() finds nothing and is
	 * dropped. The counter starts at 1 and is compared before the increment, which gives 10
	 * lookups in total.
	 */
	protected void callback(String messageId, Serializable obj) {
		CallingBean callingBean = null;
		int currentTryTimes = 1;
		while (currentTryTimes++ <= callBackMaxRetryTimes) {
			synchronized (concurrentCalls) {
				callingBean = concurrentCalls.remove(messageId);
			}
			if (callingBean != null) {
				callingBean.responseObject = obj;
				callingBean.callback();
				return;
			}
			try {
				// Sleeps 1 to 10 ms between lookups: the remainder of nanoTime by 10 lies between
				// -9 and 9, so its absolute value plus one lies between 1 and 10.
				Thread.sleep(Math.abs(System.nanoTime() % 10) + 1);
			} catch (InterruptedException e) {
				logger.info(e.getMessage(), e);
			}
		}
		if (logger.isErrorEnabled()) {
			// After the last miss the response is dropped and only logged. This happens when the
			// call already expired or closed, or when it was never registered.
			logger.error("message has not put into :{}", messageId);
		}
	}

	@Override
	public void run() {
		List<CallingBean> expiredCallings = new LinkedList<CallingBean>();
		synchronized (concurrentCalls) {
			for (final Iterator<CallingBean> it = concurrentCalls.values()
					.iterator(); it.hasNext();) {
				final CallingBean callingBean = it.next();
				try {
					if (callingBean.isExpiration()) {
						it.remove();
						expiredCallings.add(callingBean);
						final String message = String
								.format("Message expired: id:%s; destination:%s; dataType:%s; "
										+ "callObject:%s", callingBean.id,
										callingBean.destination,
										callingBean.dataType,
										callingBean.callObject);
						// The exception is thrown into the catch below, which stores it as the
						// bean's response.
						throw new CallingTimeoutException(message);
					}
				} catch (Exception e) {
					callingBean.responseObject = e;
				}
			}
		}
		for (final CallingBean callingBean : expiredCallings) {
			callingBean.callback();
		}
	}

	/**
	 * @return the yeeChannel
	 */
	public YeeClientChannel getYeeChannel() {
		return yeeChannel;
	}

	/**
	 * Passed straight through to the channel.
	 */
	public void setInactiveBlocking(boolean inactiveBlocking) {
		yeeChannel.setInactiveBlocking(inactiveBlocking);
	}

	@Override
	public void setHeartbeatPayload(HeartbeatPayload heartbeatPayload) {
		yeeChannel.setHeartbeatPayload(heartbeatPayload);
	}

	@Override
	public void addCallerListener(YeeCallerListener listener) {
		innerChannelListener.yeeCallerListenerManager
				.addYeeCallerListener(listener);
	}

	@Override
	public void removeCallerListener(YeeCallerListener listener) {
		innerChannelListener.yeeCallerListenerManager
				.removeYeeCallerListener(listener);
	}

	@Override
	public void setConnectionListener(YeeConnectionListener connectionListener) {
		yeeChannel.setConnectionListener(connectionListener);
	}

	/**
	 * @param maxConcurrentCalls
	 *            the maxConcurrentCalls to set
	 */
	public void setMaxConcurrentCalls(int maxConcurrentCalls) {
		// The bounds are inclusive; a value outside 20..1000 throws rather than being clamped.
		if (maxConcurrentCalls < CallerPropsHelper.MIN_YC_CONCURRENT_MAX
				|| maxConcurrentCalls > CallerPropsHelper.MAX_YC_CONCURRENT_MAX) {
			throw new IllegalArgumentException(String.format(
					"maxConcurrentCalls should be > %d and < %d",
					CallerPropsHelper.MIN_YC_CONCURRENT_MAX,
					CallerPropsHelper.MAX_YC_CONCURRENT_MAX));
		}
		this.maxConcurrentCalls = maxConcurrentCalls;
	}

	/**
	 * @param defaultExpiration
	 *            the defaultExpiration to set
	 */
	public void setDefaultExpiration(long defaultExpiration) {
		if (defaultExpiration < CallerPropsHelper.MIN_YC_CALL_EXPIRATION
				|| defaultExpiration > CallerPropsHelper.MAX_YC_CALL_EXPIRATION) {
			new IllegalArgumentException(String.format(
					"defaultExpiration should be > %d and < %d",
					CallerPropsHelper.MIN_YC_CALL_EXPIRATION,
					CallerPropsHelper.MAX_YC_CALL_EXPIRATION));
		}
		// The stored value is clamped into 1000..300000, so 500 is stored as 1000.
		this.defaultExpiration = CallerPropsHelper
				.correctCallingExpiration(defaultExpiration);
	}

	/**
	 * @return the maxConcurrentCalls
	 */
	public int getMaxConcurrentCalls() {
		return maxConcurrentCalls;
	}

	/**
	 * @return the defaultExpiration
	 */
	public long getDefaultExpiration() {
		return defaultExpiration;
	}

	/**
	 * One instance serves one caller. Its three overloads behave the same and differ only in
	 * payload type.
	 */
	protected class InnerChannelListener implements YeeChannelListener {
		protected YeeCallerListenerManager yeeCallerListenerManager = new YeeCallerListenerManager();

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.gardavan.yee.channel.YeeChannelListener#onReceived(org.gardavan
		 * .yee.channel.YeeChannelDataHandle, java.lang.String,
		 * java.lang.String)
		 */
		@Override
		public void onReceived(YeeChannelDataHandle channelDataHandle,
				String dataType, String data) {
			// A ".r" suffix marks a response. Its data id is the message id that innerCall stored
			// the bean under.
			if (CallerMessageUtils.isResponse(dataType)) {
				callback(channelDataHandle.getDataId(), data);
				return;
			}
			onCall(channelDataHandle, dataType, data);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.gardavan.yee.channel.YeeChannelListener#onReceived(org.gardavan
		 * .yee.channel.YeeChannelDataHandle, java.lang.String,
		 * java.io.Serializable)
		 */
		@Override
		public void onReceived(YeeChannelDataHandle channelDataHandle,
				String dataType, Serializable data) {
			if (CallerMessageUtils.isResponse(dataType)) {
				callback(channelDataHandle.getDataId(), data);
				return;
			}
			onCall(channelDataHandle, dataType, data);
		}

		@Override
		public void onReceived(YeeChannelDataHandle channelDataHandle,
				String dataType, byte[] data) {
			if (CallerMessageUtils.isResponse(dataType)) {
				callback(channelDataHandle.getDataId(), data);
				return;
			}
			onCall(channelDataHandle, dataType, data);
		}

		protected void onCall(YeeChannelDataHandle channelDataHandle,
				String dataType, Serializable obj) {
			// The handle keeps the wrapped type so that it can tell a call from a plain send and
			// build the response type.
			CallerHandle callerHandle = new CallerHandle(channelDataHandle,
					dataType);
			try {
				// Listeners see the bare type: "c.[foo]" is passed as "foo".
				Serializable ret = yeeCallerListenerManager.onCall(callerHandle,
						CallerMessageUtils.unwrap(dataType), obj);
				// The listener's return value is sent back as the response. For a plain send the
				// handle sends nothing.
				callerHandle.callback(ret);
			} catch (Throwable t) {
				try {
					// The failure itself is sent back as the response, and the calling side
					// rethrows it. If that send fails, the original throwable is logged.
					callerHandle.callback(t);
				} catch (CommunicationException e) {
					logger.info(t.getMessage(), t);
				}
			}
		}
	}

	/**
	 * Holds one pending call: its deadline, its optional user callback, and the wait state for a
	 * blocking caller.
	 */
	protected class CallingBean {
		protected String id;

		protected String destination;

		protected String dataType;

		protected long expirationTime;

		protected CallerCallback callback;

		protected Serializable responseObject;

		protected Serializable callObject;

		/**
		 * Stays true until unlock(), so a response delivered before lock() is not missed.
		 */
		protected volatile boolean lock = true;

		public CallingBean(String responseTo, String dataType, long expiration,
				CallerCallback callback, Serializable callObject) {
			this.destination = responseTo;
			this.dataType = dataType;
			// An absolute deadline; with the default expiration it is now plus 2000.
			this.expirationTime = System.currentTimeMillis() + expiration;
			this.callback = callback;
			this.callObject = callObject;
		}

		public void bindId(String id) {
			this.id = id;
		}

		public boolean isExpiration() {
			// The call is expired only strictly after the deadline.
			if (System.currentTimeMillis() > expirationTime) {
				return true;
			}
			return false;
		}

		/**
		 * A blocking call wakes its waiter. An asynchronous call passes the destination, the bare
		 * type and the response or exception to the user callback.
		 */
		public void callback() {
			if (callback == null) {
				unlock();
				return;
			}
			callback.onCallback(destination, dataType, responseObject);
		}

		public void lock() {
			synchronized (this) {
				try {
					// If unlock() already ran, because the response arrived first, the method
					// returns without waiting.
					if (lock) {
						// a wake-up without unlock() waits again
						while (lock) {
							this.wait();
						}
					} else {
						if (logger.isInfoEnabled()) {
							logger.info("message has been  response,not wait:{}", id);
						}
					}
				} catch (InterruptedException e) {
					logger.info(e.getMessage(), e);
					// the call ends with the interrupt, and the thread stays interrupted
					Thread.currentThread().interrupt();
					// The interrupt becomes the call's result, so innerCall rethrows
					// InterruptedException.
					responseObject = e;
				}
			}

		}

		protected void unlock() {
			synchronized (this) {
				lock = false;
				// notify() is enough because only the thread in innerCall waits on a bean.
				this.notify();
			}
		}
	}

	/**
	 * Replies to one incoming message on the channel handle it came with.
	 */
	protected class CallerHandle implements YeeCallerHandle {
		protected YeeChannelDataHandle channelDataHandle;

		protected boolean isCall = false;

		protected String dataType;

		public CallerHandle(YeeChannelDataHandle channelDataHandle,
				String dataType) {
			this.channelDataHandle = channelDataHandle;
			// Only a "c." type expects an answer.
			this.isCall = CallerMessageUtils.isCall(dataType);
			this.dataType = dataType;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.gardavan.yee.caller.YeeCallerHandle#callback(java.io.Serializable)
		 */
		@Override
		public void callback(Serializable object) throws CommunicationException {
			if (!isCall) {
				return;
			}
			// Example: "c.[foo]" becomes "c.[foo].r". The caller side detects it with isResponse
			// and matches it by data id.
			String dataType = CallerMessageUtils.responseWrap(this.dataType);
			// Dispatches to the typed response overloads in the same way as innerSend.
			if (object instanceof String) {
				channelDataHandle.response(dataType, (String) object);
				return;
			}
			if (object instanceof byte[]) {
				channelDataHandle.response(dataType, (byte[]) object);
				return;
			}
			channelDataHandle.response(dataType, object);
		}
	}
}
