/*
 * Sends messages and request/response calls over a YeeServerChannel, and serves calls that peers
 * make to this side. An outgoing call is tagged with a call data type and sent, and its
 * CallingBean is registered in concurrentCalls under the id the channel returns.
 * InnerChannelListener then matches each incoming response to that bean by data id and passes
 * every other message to the registered caller listeners, whose return value or Throwable is sent
 * back as the response. Calls end by response, by the sweep in run() or by close(): a blocking
 * call wakes its waiting thread, an asynchronous call fires its CallerCallback. open() must come
 * before calls so that the sweep is running and expired calls are failed.
 */
package org.gardavan.yee.caller.server;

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
import org.gardavan.yee.caller.YeeServerCaller;
import org.gardavan.yee.channel.HeartbeatListener;
import org.gardavan.yee.channel.YeeChannelDataHandle;
import org.gardavan.yee.channel.YeeChannelListener;
import org.gardavan.yee.channel.YeeConnectionListener;
import org.gardavan.yee.channel.YeeServerChannel;
import org.gardavan.yee.exception.CallingThrowableException;
import org.gardavan.yee.exception.CallingTimeoutException;
import org.gardavan.yee.exception.CommunicationException;
import org.gardavan.yee.exception.ConcurrentCallingExceededException;
import org.gardavan.yee.exception.ConnectionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YeeServerChannelCaller implements YeeServerCaller, Runnable {

    protected static final Logger logger = LoggerFactory.getLogger(YeeServerChannelCaller.class);

    /**
     * Number of lookups callback() makes for a response's id, each followed by a 1 to 10 ms sleep
     * when it misses.
     */
    protected static final int callBackMaxRetryTimes = 10;

    protected YeeServerChannel yeeChannel;

    protected InnerChannelListener innerChannelListener;

    protected int maxConcurrentCalls = CallerPropsHelper.DEFAULT_YC_CONCURRENT_MAX;

    protected long defaultExpiration = CallerPropsHelper.DEFAULT_YC_CALL_EXPIRATION;

    protected TickerThread tickerThread;

    /**
     * Pending calls keyed by message id; every read and write in this class holds this map's own
     * monitor.
     */
    protected Map<String, CallingBean> concurrentCalls = new HashMap<String, CallingBean>();

    /**
     * One pending outgoing call. It is keyed in concurrentCalls by the message id the channel
     * returned, and is completed by a response, by the expiry sweep in run() or by close().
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
         * Starts true and only unlock() clears it, so a response that arrives after the bean is
         * registered but before lock() makes lock() return at once.
         */
        protected volatile boolean lock = true;

        public CallingBean(String destination, String dataType,
                           long expiration, CallerCallback callback,
                           Serializable callObject) {
            this.destination = destination;
            this.dataType = dataType;
            this.expirationTime = System.currentTimeMillis() + expiration;
            this.callback = callback;
            this.callObject = callObject;
        }

        public void bindId(String id) {
            this.id = id;
        }

        /**
         * Strictly later than the deadline: with creation at 1000 ms and an expiration of 5000,
         * expirationTime is 6000, so the bean is not expired at 6000 but is at 6001.
         */
        public boolean isExpiration() {
            if (System.currentTimeMillis() > expirationTime) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * A blocking call has no CallerCallback, so it is finished by waking the waiting thread,
         * which then reads responseObject itself. An asynchronous call gets the unwrapped data
         * type and the response, which may be an exception set by the sweep or close().
         */
        public void callback() {

            if (callback == null) {
                unlock();
            } else {
                callback.onCallback(destination, dataType, responseObject);
            }
        }

        /**
         * Blocks the calling thread until unlock() is called or it is interrupted. The flag check
         * and wait() share the monitor with unlock(), so a notify cannot slip in between them.
         */
        public void lock() {
            synchronized (this) {
                try {

                    if (lock) {
                        // a wake-up without unlock() waits again
                        while (lock) {
                            wait();
                        }
                    } else {
                        if (logger.isInfoEnabled()) {
                            logger.info(
                                    "message has been  response,not wait:{}",
                                    id);
                        }
                    }
                } catch (InterruptedException e) {
                    logger.info(e.getMessage(), e);
                    // the call ends with the interrupt, and the thread stays interrupted
                    Thread.currentThread().interrupt();
                    responseObject = e;
                }
            }
        }

        public void unlock() {
            synchronized (this) {
                lock = false;
                this.notify();
            }
        }
    }

    /**
     * Handle given to caller listeners for one incoming message; responses go back through the
     * channel's data handle so the peer can match them to its call.
     */
    protected class CallerHandle implements YeeCallerHandle {

        protected YeeChannelDataHandle channelDataHandle;

        protected boolean isCall = false;

        protected String dataType;

        public CallerHandle(YeeChannelDataHandle channelDataHandle,
                            String dataType) {
            this.channelDataHandle = channelDataHandle;

            // Only messages sent as calls expect a reply; for plain sends callback() does nothing.
            isCall = CallerMessageUtils.isCall(dataType);

            this.dataType = dataType;
        }

        @Override
        public void callback(Serializable object)
                throws CommunicationException {
            if (!isCall) {
                return;
            }

            // The response carries the wrapped form of the incoming data type, which the peer's
            // isResponse check relies on.
            String dataType = CallerMessageUtils.responseWrap(this.dataType);
            // The runtime type picks the matching response overload, so strings and byte arrays
            // are not sent as generic Serializable objects.
            if (object instanceof String) {
                channelDataHandle.response(dataType, (String) object);
            } else if (object instanceof byte[]) {
                channelDataHandle.response(dataType, (byte[]) object);
            } else {
                channelDataHandle.response(dataType, object);
            }
        }
    }

    protected class InnerChannelListener implements YeeChannelListener {

        /**
         * Holds the caller listeners added through addCallerListener(); it gets each incoming
         * call's unwrapped data type.
         */
        protected YeeCallerListenerManager yeeCallerListenerManager = new YeeCallerListenerManager();

        @Override
        public void onReceived(YeeChannelDataHandle channelDataHandle,
                               String dataType, String data) {

            // Responses are routed by data id, which is looked up in concurrentCalls where
            // outgoing calls are keyed by the id send returned.
            if (CallerMessageUtils.isResponse(dataType)) {
                callback(channelDataHandle.getDataId(), data);
            } else {
                onCall(channelDataHandle, dataType, data);
            }
        }

        @Override
        public void onReceived(YeeChannelDataHandle channelDataHandle,
                               String dataType, Serializable data) {
            if (CallerMessageUtils.isResponse(dataType)) {
                callback(channelDataHandle.getDataId(), data);
            } else {
                onCall(channelDataHandle, dataType, data);
            }
        }

        @Override
        public void onReceived(YeeChannelDataHandle channelDataHandle,
                               String dataType, byte[] data) {

            if (CallerMessageUtils.isResponse(dataType)) {
                callback(channelDataHandle.getDataId(), data);
            } else {
                onCall(channelDataHandle, dataType, data);
            }
        }

        /**
         * All three onReceived overloads end here, with String and byte[] payloads passed as
         * Serializable.
         */
        protected void onCall(YeeChannelDataHandle channelDataHandle,
                              String dataType, Serializable object) {

            CallerHandle callerHandle = new CallerHandle(channelDataHandle,
                    dataType);

            try {
                Serializable ret = yeeCallerListenerManager.onCall(callerHandle,
                        CallerMessageUtils.unwrap(dataType), object);

                // The listener's return value becomes the response, and null is sent as well.
                callerHandle.callback(ret);

            } catch (Throwable t) {
                try {
                    // A Throwable from a listener is sent back as the response object; only if
                    // that send fails is the original Throwable logged locally.
                    callerHandle.callback(t);
                } catch (CommunicationException e) {
                    logger.info(t.getMessage(), t);
                }
            }
        }
    }

    public YeeServerChannelCaller(YeeServerChannel yeeChannel) {
        Validate.notNull(yeeChannel, "yeeChannel is null!");

        this.yeeChannel = yeeChannel;
        innerChannelListener = new InnerChannelListener();
        // The listener is installed here rather than in open(), so responses and incoming calls
        // are routed from the moment the channel delivers them.
        this.yeeChannel.setMessageListener(innerChannelListener);
    }

    public YeeServerChannelCaller(YeeServerChannel yeeChannel, Properties properties) {
        this(yeeChannel);

        // Runs after the channel is wired; properties that are null or empty are rejected before
        // any limit is read from them.
        Validate.notEmpty(properties, "properties is empty!");

        this.maxConcurrentCalls = CallerPropsHelper.getMaxConcurrent(properties);
        this.defaultExpiration = CallerPropsHelper.getCallingExpiration(properties);
    }

    @Override
    public String getSourceId() {
        return yeeChannel.getSourceId();
    }

    @Override
    public void open() throws ConnectionException {
        yeeChannel.open();
        // The null check keeps repeated open() calls from starting a second sweep thread; this
        // caller is the Runnable handed to it.
        if (tickerThread == null) {
            tickerThread = new TickerThread("YeeServerChannelCaller", 1000,
                    this);
            tickerThread.start();
        }
    }

    @Override
    public void close() throws ConnectionException {
        if (tickerThread != null) {
            tickerThread.shutdown();
            // Cleared so that a later open() starts a fresh ticker.
            tickerThread = null;
        }
        // The pending calls are failed in finally, so they end even when the channel close throws.
        try {
            yeeChannel.close();
        } finally {
            // Without the sweep and the channel, no response or expiry reaches the pending calls,
            // so they fail here.
            List<CallingBean> pendingCallings;
            synchronized (concurrentCalls) {
                // The calls are copied and cleared under the lock, and callbacks run outside it so
                // a callback cannot block other threads on this map.
                pendingCallings = new LinkedList<CallingBean>(concurrentCalls.values());
                concurrentCalls.clear();
            }
            for (CallingBean callingBean : pendingCallings) {
                callingBean.responseObject = new ConnectionException("Connection closed!");
                callingBean.callback();
            }
        }
    }

    @Override
    public void close(String peerId) {
        yeeChannel.close(peerId);
    }

    @Override
    public void send(String destination, String dataType, Serializable object)
            throws CommunicationException {
        CallerMessageUtils.validateDataType(dataType);
        innerSend(destination, dataType, object);
    }

    protected String innerSend(String destination, String dataType,
                               Serializable object) throws CommunicationException {
        // A null object has no runtime type, so it goes to the Serializable overload.
        if (object == null) {
            return yeeChannel.send(destination, dataType, object);
        } else {
            if (object instanceof String) {
                return yeeChannel.send(destination, dataType, (String) object);

            } else if (object instanceof byte[]) {
                return yeeChannel.send(destination, dataType, (byte[]) object);
            } else {
                return yeeChannel.send(destination, dataType, object);
            }
        }
    }

    @Override
    public Serializable call(String destination, String dataType,
                             Serializable object) throws Exception {
        Validate.notEmpty(destination, "destination is empty!");
        Validate.notNull(dataType, "dataType is null!");

        return innerCall(destination, dataType, object, defaultExpiration, null);
    }

    @Override
    public Serializable call(String destination, String dataType,
                             Serializable object, long expiration) throws Exception {
        Validate.notEmpty(destination, "destination is empty!");
        Validate.notNull(dataType, "dataType is null!");

        // The bounds are inclusive: exactly MIN or MAX is accepted. The calls that use
        // defaultExpiration skip this check.
        if (expiration < CallerPropsHelper.MIN_YC_CALL_EXPIRATION
                || expiration > CallerPropsHelper.MAX_YC_CALL_EXPIRATION) {
            throw new IllegalArgumentException(String.format(
                    "expiration should be > %d and < %d",
                    CallerPropsHelper.MIN_YC_CALL_EXPIRATION,
                    CallerPropsHelper.MAX_YC_CALL_EXPIRATION));
        }

        return innerCall(destination, dataType, object, expiration, null);
    }

    @Override
    public void call(String destination, String dataType, Serializable object,
                     CallerCallback callback) throws Exception {
        Validate.notEmpty(destination, "destination is empty!");
        Validate.notNull(dataType, "dataType is null!");
        Validate.notNull(callback, "callback is null!");

        innerCall(destination, dataType, object, defaultExpiration, callback);
    }

    @Override
    public void call(String destination, String dataType, Serializable object,
                     long expiration, CallerCallback callback) throws Exception {
        Validate.notEmpty(destination, "destination is empty!");
        Validate.notNull(dataType, "dataType is null!");

        // The range is checked before the callback, so a bad expiration is reported even when the
        // callback is null.
        if (expiration < CallerPropsHelper.MIN_YC_CALL_EXPIRATION
                || expiration > CallerPropsHelper.MAX_YC_CALL_EXPIRATION) {

            throw new IllegalArgumentException(String.format(
                    "expiration should be > %d and < %d",
                    CallerPropsHelper.MIN_YC_CALL_EXPIRATION,
                    CallerPropsHelper.MAX_YC_CALL_EXPIRATION));
        }

        Validate.notNull(callback, "callback is null!");

        innerCall(destination, dataType, object, expiration, callback);
    }

    protected Serializable innerCall(String destination, String dataType,
                                     Serializable object, long expiration, CallerCallback callback)
            throws Exception {
        CallerMessageUtils.validateDataType(dataType);

        // Rejects the call before anything is sent when the pending count has reached
        // maxConcurrentCalls.
        checkConcurrentCalls();

        // The bean keeps the unwrapped data type, which callbacks, timeout messages and the limit
        // statistics report. Its deadline is counted from here, before the send.
        CallingBean callingBean = new CallingBean(destination, dataType,
                expiration, callback, object);

        dataType = CallerMessageUtils.callWrap(dataType);

        // The bean is registered only after send returns the id, which is why callback() retries
        // lookups of a response that comes back very fast.
        String messageId = innerSend(destination, dataType, object);
        callingBean.bindId(messageId);

        synchronized (concurrentCalls) {
            concurrentCalls.put(messageId, callingBean);
        }

        // Asynchronous calls return at once; their result goes only to the callback.
        if (callback != null) {
            return null;
        }

        // A synchronous call blocks here until a response, the expiry sweep, close() or an
        // interrupt unlocks it.
        callingBean.lock();

        // Exceptions from the remote side, or the local CallingTimeoutException,
        // ConnectionException on close or InterruptedException, are rethrown as they are. Other
        // Throwables such as Errors are wrapped.
        if (callingBean.responseObject instanceof Exception) {
            throw (Exception) callingBean.responseObject;
        } else if (callingBean.responseObject instanceof Throwable) {
            throw new CallingThrowableException(
                    (Throwable) callingBean.responseObject);
        } else {
            return callingBean.responseObject;
        }
    }

    /**
     * Returns quietly below the limit. Otherwise it counts pending calls per data type and throws
     * them in the message, for example "Waiting messages : a:2;b:1;" for two pending "a" calls and
     * one "b" call, with entry order following the HashMap.
     */
    protected void checkConcurrentCalls()
            throws ConcurrentCallingExceededException {

        Map<String, Integer> statisticMap = new HashMap<String, Integer>();

        synchronized (concurrentCalls) {
            if (concurrentCalls.size() < maxConcurrentCalls) {
                return;
            }

            for (CallingBean callingBean : concurrentCalls.values()) {

                Integer i = statisticMap.get(callingBean.dataType);

                if (i == null) {
                    statisticMap.put(callingBean.dataType, 1);
                } else {
                    statisticMap.put(callingBean.dataType, i + 1);
                }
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

        throw new ConcurrentCallingExceededException(sb.toString());
    }

    /**
     * Removing the bean under the lock means a response, the sweep and close() cannot all complete
     * the same call: whichever removes it first owns it.
     */
    protected void callback(String messageId, Serializable object) {

        int currentTryTimes = 1;

        // the response may arrive before the call is registered, so retry a few times
        while (currentTryTimes++ <= callBackMaxRetryTimes) {

            CallingBean callingBean;

            synchronized (concurrentCalls) {
                callingBean = concurrentCalls.remove(messageId);
            }

            if (callingBean != null) {
                callingBean.responseObject = object;
                callingBean.callback();
                return;
            }

            try {
                // nanoTime % 10 lies in -9..9, abs makes it 0..9 and +1 gives a sleep of 1 to 10
                // ms.
                Thread.sleep(Math.abs(System.nanoTime() % 10) + 1);
            } catch (InterruptedException e) {
                // The interrupt only ends this sleep early; the lookups go on.
                logger.info(e.getMessage(), e);
            }
        }

        // Reached when all lookups missed: the call already expired, was closed, or the id was
        // never registered.
        if (logger.isErrorEnabled()) {

            logger.error("message has not put into :{}", messageId);
        }
    }

    /**
     * Expiry sweep: expired beans are removed under the map lock and completed after it is
     * released, so a CallerCallback never runs while holding concurrentCalls.
     */
    @Override
    public void run() {
        List<CallingBean> expiredCallings = new LinkedList<CallingBean>();

        synchronized (concurrentCalls) {

            for (Iterator<CallingBean> it = concurrentCalls.values().iterator(); it
                    .hasNext(); ) {
                CallingBean callingBean = it.next();

                try {
                    if (callingBean.isExpiration()) {
                        it.remove();
                        expiredCallings.add(callingBean);

                        String message = String
                                .format("Message expired: id:%s; destination:%s; dataType:%s; callObject:%s",
                                        callingBean.id,
                                        callingBean.destination,
                                        callingBean.dataType,
                                        callingBean.callObject);

                        // The timeout exception is thrown and caught right here so that it becomes
                        // the bean's responseObject, which the blocked caller rethrows or the
                        // callback receives.
                        throw new CallingTimeoutException(message);
                    }
                } catch (Exception e) {
                    callingBean.responseObject = e;
                }
            }
        }

        for (CallingBean callingBean : expiredCallings) {
            callingBean.callback();
        }
    }

    public YeeServerChannel getYeeChannel() {
        return yeeChannel;
    }

    /**
     * Passed straight to the channel; this class does not use the flag itself.
     */
    public void setInactiveBlocking(boolean blocking) {
        yeeChannel.setInactiveBlocking(blocking);
    }

    @Override
    public void setHeartbeatListener(HeartbeatListener heartbeatListener) {
        this.yeeChannel.setHeartbeatListener(heartbeatListener);
    }

    @Override
    public void addCallerListener(YeeCallerListener callerListener) {
        innerChannelListener.yeeCallerListenerManager
                .addYeeCallerListener(callerListener);
    }

    @Override
    public void removeCallerListener(YeeCallerListener callerListener) {
        innerChannelListener.yeeCallerListenerManager
                .removeYeeCallerListener(callerListener);
    }

    @Override
    public void setConnectionListener(YeeConnectionListener connectionListener) {
        yeeChannel.setConnectionListener(connectionListener);
    }

    /**
     * Inclusive bounds, as with the call expiration; the new limit applies from the next
     * checkConcurrentCalls().
     */
    public void setMaxConcurrentCalls(int maxConcurrentCalls) {
        if (maxConcurrentCalls < CallerPropsHelper.MIN_YC_CONCURRENT_MAX
                || maxConcurrentCalls > CallerPropsHelper.MAX_YC_CONCURRENT_MAX) {

            throw new IllegalArgumentException(String.format(
                    "maxConcurrentCalls should be > %d and < %d",
                    CallerPropsHelper.MIN_YC_CONCURRENT_MAX,
                    CallerPropsHelper.MAX_YC_CONCURRENT_MAX));
        }

        this.maxConcurrentCalls = maxConcurrentCalls;
    }

    public void setDefaultExpiration(long defaultExpiration) {
        if (defaultExpiration < CallerPropsHelper.MIN_YC_CALL_EXPIRATION
                || defaultExpiration > CallerPropsHelper.MAX_YC_CALL_EXPIRATION) {
            new IllegalArgumentException(String.format(
                    "defaultExpiration should be > %d and < %d",
                    CallerPropsHelper.MIN_YC_CALL_EXPIRATION,
                    CallerPropsHelper.MAX_YC_CALL_EXPIRATION));
        }

        // The stored value is whatever correctCallingExpiration returns for the argument; calls
        // already registered keep the deadline they were given.
        this.defaultExpiration = CallerPropsHelper
                .correctCallingExpiration(defaultExpiration);
    }

    public int getMaxConcurrentCalls() {
        return maxConcurrentCalls;
    }

    public long getDefaultExpiration() {
        return defaultExpiration;
    }
}
