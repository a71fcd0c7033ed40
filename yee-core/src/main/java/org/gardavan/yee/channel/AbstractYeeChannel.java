/*
 * Base channel that turns payloads into messages stamped with this channel's source ID, hands them
 * to a subclass's innerSend, and dispatches incoming messages to listeners on a worker pool.
 * open() starts the pool before innerOpen(). close() runs innerClose(), then stops the pool and
 * wakes blocked senders. send throws while the pool is absent, so the pool also serves as the open
 * flag. onMessage queues incoming heartbeats for the heartbeat listener and every other message
 * for a ConsumerTask. That task finds the sender's handle, decodes the body by its declared type
 * and passes on a ChannelDataHandle, whose replies carry the same message ID.
 */
package org.gardavan.yee.channel;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;

import org.apache.commons.lang3.Validate;
import org.gardavan.lang.util.ExceptionUtils;
import org.gardavan.util.io.ObjectCompressor;
import org.gardavan.yee.exception.CommunicationException;
import org.gardavan.yee.exception.ConnectionException;
import org.gardavan.yee.message.BodyDataType;
import org.gardavan.yee.message.YeeMessage;
import org.gardavan.yee.message.YeeMessageUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractYeeChannel implements YeeChannel {

	protected final static Logger logger = LoggerFactory.getLogger(AbstractYeeChannel.class);

	protected String sourceId;

	protected Properties props;

	protected HeartbeatPayload heartbeatPayload;

	protected HeartbeatListener heartbeatListener;

	protected YeeChannelListener messageListener;

	protected YeeConnectionListener connectionListener;

	/**
	 * When true, send waits on blockingLock while disconnected instead of failing at once. The
	 * value is read from yc.inactive.blocking, which is true when unset.
	 */
	protected boolean inactiveBlocking = true;

	/**
	 * Monitor that senders wait on in lock() and that unlock() notifies.
	 */
	protected Object blockingLock = new Object();

	/**
	 * Worker pool for inbound message and heartbeat handling. It is null before open() and after
	 * close(), and send treats null as a closed channel.
	 */
	protected ThreadPoolExecutor threadPoolExecutor;

	protected AbstractYeeChannel(String sourceId, Properties properties) {
		Validate.notEmpty(sourceId, "sourceId is empty!");
		this.sourceId = sourceId;
		this.props = properties;
		this.inactiveBlocking = ChannelPropsHelper
				.getInactiveBlocking(properties);
	}

	/**
	 * A second call keeps the existing pool. Zero configured threads means one per available
	 * processor. With the default of 16, the pool has 16 core threads and up to 32 threads, and
	 * idle extra threads last 300000 ms.
	 */
	protected synchronized void startThreadPool() {
		if (null != threadPoolExecutor) {
			return;
		}
		int threads = ChannelPropsHelper.getServerWorkThreads(props);
		if (0 == threads) {
			threads = Runtime.getRuntime().availableProcessors();
		}
		this.threadPoolExecutor = new ThreadPoolExecutor(threads, threads * 2,
				ChannelPropsHelper.THREADPOOL_KEEPALIVE_TIME,
				TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>());
	}

	public String getSourceId() {
		return this.sourceId;
	}

	/**
	 * The pool is started first so that onMessage, which submits to it, already has a pool once
	 * innerOpen() connects.
	 */
	public void open() throws ConnectionException {
		startThreadPool();
		innerOpen();
	}

	protected abstract void innerOpen() throws ConnectionException;

	protected synchronized void stopThreadPool() {
		if (null == threadPoolExecutor) {
			return;
		}
		threadPoolExecutor.shutdown();
		threadPoolExecutor = null;
	}

	/**
	 * Stopping the pool and waking senders happen in finally, so they run even if innerClose()
	 * throws.
	 */
	public void close() throws ConnectionException {
		try {
			innerClose();
		} finally {
			stopThreadPool();
			// a send waiting for the connection fails instead of waiting forever
			unlock();
		}
	}

	protected abstract void innerClose() throws ConnectionException;

	/**
	 * The body is encoded as UTF-8 and tagged String, so the receiver decodes it with the same
	 * charset. The returned ID is the one set on the new message. UTF-8 is always supported, so
	 * the catch only rethrows the checked exception as unchecked.
	 */
	public String send(String destination, String dataType, String data)
			throws CommunicationException {
		try {
			YeeMessage yeeMessage =
					createYeeMessage(null, destination, BodyDataType.String,
							dataType, data.getBytes("utf-8"));
			send(yeeMessage);
			return yeeMessage.getMessageId();
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * The body is the ObjectCompressor output for the object, tagged Object. A serialization
	 * failure becomes an IllegalArgumentException, not a CommunicationException.
	 */
	public String send(String destination, String dataType, Serializable data)
			throws CommunicationException {
		try {
			YeeMessage yeeMessage =
					createYeeMessage(null, destination, BodyDataType.Object,
							dataType, ObjectCompressor.compress(data));
			send(yeeMessage);
			return yeeMessage.getMessageId();
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * The bytes are sent unchanged, tagged ByteArray.
	 */
	public String send(String destination, String dataType, byte[] data)
			throws CommunicationException {
		YeeMessage yeeMessage =
				createYeeMessage(null, destination, BodyDataType.ByteArray,
						dataType, data);
		send(yeeMessage);
		return yeeMessage.getMessageId();
	}

	/**
	 * Heartbeats go to DEST_SUPERIOR, and their body is whatever the configured payload source
	 * returns.
	 */
	protected YeeMessage createHeartbeatMessage() {
		return createYeeMessage(null, YeeMessageUtils.DEST_SUPERIOR,
				BodyDataType.ByteArray, YeeMessageUtils.YM_HEARTBEAT,
				heartbeatPayload.getPayload());
	}

	/**
	 * Builds every outgoing message. A null messageId leaves the ID to YeeMessage's no-arg
	 * constructor, while replies pass in the request's ID. A null or empty destination or type
	 * fails validation before anything is built.
	 */
	protected YeeMessage createYeeMessage(String messageId,
			String destination, BodyDataType bodyDataType,
			String messageType, byte[] data) {
		Validate.notEmpty(destination, "destination is empty!");
		Validate.notEmpty(messageType, "messageType is empty!");
		YeeMessage yeeMessage = null;
		if (null == messageId) {
			yeeMessage = new YeeMessage();
		} else {
			yeeMessage = new YeeMessage(messageId);
		}
		yeeMessage.setSourceId(sourceId);
		yeeMessage.setDestination(destination);
		// an empty body is always sent as a byte array
		if (null == data) {
			bodyDataType = BodyDataType.ByteArray;
		}
		yeeMessage.setBodyDataType(bodyDataType);
		yeeMessage.setMessageType(messageType);
		yeeMessage.setBody(data);
		return yeeMessage;
	}

	/**
	 * Sending is refused while the pool is absent, which is the closed state. With blocking on and
	 * no connection, the caller waits in lock() and then checks again. If it is still disconnected
	 * after waking, whether through close(), an interrupt or another notify, it fails instead of
	 * sending.
	 */
	protected void send(YeeMessage yeeMessage) throws CommunicationException {
		if (null == threadPoolExecutor) {
			throw new ConnectionException("Connection failed!");
		}
		// wait for the connection to come back before sending
		if (inactiveBlocking && !isConnected()) {
			lock();
			if (!isConnected()) {
				throw new ConnectionException("Connection failed!");
			}
		}
		innerSend(yeeMessage);
	}

	/**
	 * Waits once, not in a loop: it returns on the first notify or interrupt and leaves the
	 * connection check to send. An interrupt re-sets the thread's interrupt flag so callers can
	 * still see it.
	 */
	protected void lock() {
		synchronized (blockingLock) {
			try {
				// checked under the monitor, so an unlock() right after send's check is not lost
				if (!isConnected()) {
					blockingLock.wait();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Wakes every sender blocked in lock(). Each of them then checks isConnected() again in send.
	 */
	protected void unlock() {
		synchronized (blockingLock) {
			blockingLock.notifyAll();
		}
	}

	protected abstract boolean isConnected();

	protected abstract void innerSend(YeeMessage yeeMessage)
			throws CommunicationException;

	/**
	 * Heartbeats are handled here and never reach the message listener, and they are dropped when
	 * no heartbeat listener is set. Other messages are dropped when no message listener is set.
	 * Both kinds run on the worker pool, so listener code does not hold up the receiving thread.
	 */
	protected void onMessage(YeeMessage yeeMessage) {
		if (yeeMessage.getMessageType().equals(YeeMessageUtils.YM_HEARTBEAT)) {
			if (null != heartbeatListener) {
				threadPoolExecutor.execute(new ConsumerHeartbeat(yeeMessage));
			}
			return;
		}
		if (null != messageListener) {
			threadPoolExecutor.execute(new ConsumerTask(yeeMessage));
		}
	}

	protected abstract YeeChannelHandle getChannelHandle(String channelId);

	/**
	 * Chooses the listener overload from the declared body type. String bodies are decoded as
	 * UTF-8. Object bodies are decompressed and deserialized, and a null body gives a null object.
	 * Any other type passes the raw bytes. A String-tagged body must be non-null, because it is
	 * decoded without a check.
	 */
	protected void consumerMessage(ChannelDataHandle channelDataHandle,
			YeeMessage yeeMessage)
					throws IOException, ClassNotFoundException,
					DataFormatException {
		if (yeeMessage.getBodyDataType() == BodyDataType.String) {
			messageListener.onReceived(channelDataHandle,
					yeeMessage.getMessageType(),
					new String(yeeMessage.getBody(), "utf-8"));
		} else if (yeeMessage.getBodyDataType() == BodyDataType.Object) {
			Serializable obj = null;
			if (null != yeeMessage.getBody()) {
				obj = (Serializable) ObjectCompressor.decompress(yeeMessage
						.getBody());
			}
			messageListener.onReceived(channelDataHandle,
					yeeMessage.getMessageType(), obj);
		} else {
			messageListener.onReceived(channelDataHandle,
					yeeMessage.getMessageType(), yeeMessage.getBody());
		}
	}

	public void setInactiveBlocking(boolean inactiveBlocking) {
		this.inactiveBlocking = inactiveBlocking;
	}

	public void setMessageListener(YeeChannelListener messageListener) {
		this.messageListener = messageListener;
	}

	public void setConnectionListener(YeeConnectionListener connectionListener) {
		this.connectionListener = connectionListener;
	}

	/**
	 * Reply handle given to the listener for one received message. It keeps the request's message
	 * ID and sender, and each response sends a message with that same ID back to the sender
	 * through the handle the request came from.
	 */
	protected class ChannelDataHandle implements YeeChannelDataHandle {

		protected String messageId;

		protected String sourceId;

		protected YeeChannelHandle channelHandle;

		public ChannelDataHandle(String messageId, String sourceId,
				YeeChannelHandle channelHandle) {
			this.messageId = messageId;
			this.sourceId = sourceId;
			this.channelHandle = channelHandle;
		}

		public String getSourceId() {
			return sourceId;
		}

		public String getDataId() {
			return messageId;
		}

		public void response(String messageType, String data)
				throws CommunicationException {
			try {
				YeeMessage yeeMessage =
						createYeeMessage(messageId, sourceId,
								BodyDataType.String, messageType,
								data.getBytes("utf-8"));
				channelHandle.send(yeeMessage);
			} catch (UnsupportedEncodingException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}

		/**
		 * A null object is sent as a null body, which createYeeMessage retags as ByteArray.
		 */
		public void response(String messageType, Serializable data)
				throws CommunicationException {
			byte[] obj = null;
			try {
				if (null != data) {
					obj = ObjectCompressor.compress(data);
				}
			} catch (IOException e) {
				// a non-serializable exception is sent as its stack trace
				if (e instanceof NotSerializableException
						&& data instanceof Throwable) {
					// The peer receives a CommunicationException carrying the stack trace text
					// instead of the original exception type.
					Throwable t = (Throwable) data;
					String exception = ExceptionUtils.stackTrace2String(t);
					try {
						obj =
								ObjectCompressor
										.compress(new CommunicationException(
												exception));
					} catch (IOException e1) {
						throw new IllegalArgumentException(e1.getMessage(), e1);
					}
				} else {
					// Other serialization failures, including objects that are not exceptions,
					// surface as IllegalArgumentException.
					throw new IllegalArgumentException(e.getMessage(), e);
				}
			}
			YeeMessage yeeMessage =
					createYeeMessage(messageId, sourceId, BodyDataType.Object,
							messageType, obj);
			channelHandle.send(yeeMessage);
		}

		public void response(String messageType, byte[] data)
				throws CommunicationException {
			YeeMessage yeeMessage =
					createYeeMessage(messageId, sourceId,
							BodyDataType.ByteArray, messageType, data);
			channelHandle.send(yeeMessage);
		}

	}

	/**
	 * Handles one received message on a worker thread. createdTime lets debug logging report how
	 * long the message waited in the queue.
	 */
	protected class ConsumerTask implements Runnable {

		protected YeeMessage yeeMessage;

		protected long createdTime;

		protected ConsumerTask(YeeMessage yeeMessage) {
			this.yeeMessage = yeeMessage;
			this.createdTime = System.currentTimeMillis();
			if (logger.isDebugEnabled()) {
				logger.info(
						"Receive Message '{}',work thread pool info:{}",
						yeeMessage.getMessageId(),
						threadPoolExecutor.toString());
			}
		}

		public void run() {
			long runningTime = 0;
			if (logger.isDebugEnabled()) {
				runningTime = System.currentTimeMillis();
				logger.info(
						"Consume message '{}',wait time '{}ms'",
						yeeMessage.getMessageId(), runningTime - createdTime);
			}
			// The handle is looked up by the message's source ID. If the subclass has no handle
			// for that peer, there is nowhere to reply, so the message is dropped with a warning.
			YeeChannelHandle channelHandle =
					getChannelHandle(yeeMessage.getSourceId());
			if (null == channelHandle) {
				logger.warn("Channel doesn't exist!");
				return;
			}
			ChannelDataHandle channelDataHandle =
					new ChannelDataHandle(yeeMessage.getMessageId(),
							yeeMessage.getSourceId(), channelHandle);
			// Any decoding or listener failure is logged and swallowed, so the worker thread goes
			// on to later tasks.
			try {
				consumerMessage(channelDataHandle, yeeMessage);
			} catch (Throwable t) {
				logger.warn("Consumer data exception!\r\n{}",
						ExceptionUtils.stackTrace2String(t));
				t.printStackTrace();
			} finally {
				if (logger.isDebugEnabled()) {
					logger.debug("Finished consume message '{}',cost time '{}ms'",
							yeeMessage.getMessageId(),
							System.currentTimeMillis() - runningTime);
				}
			}
		}
	}

	/**
	 * Passes a heartbeat's sender ID and raw payload to the heartbeat listener, logging and
	 * swallowing any failure.
	 */
	protected class ConsumerHeartbeat implements Runnable {

		protected YeeMessage yeeMessage;

		protected ConsumerHeartbeat(YeeMessage yeeMessage) {
			this.yeeMessage = yeeMessage;
		}

		public void run() {
			try {
				heartbeatListener.onPayload(yeeMessage.getSourceId(),
						yeeMessage.getBody());
			} catch (Throwable t) {
				logger.warn("Consumer heartbeat exception!\r\n{}",
						ExceptionUtils.stackTrace2String(t));
			}
		}
	}
}
