package org.gardavan.yee.caller;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.Validate;
import org.gardavan.base.io.DuplicatedResourceException;

/**
 * Routes each incoming dataType to the single listener that registered it. At most one listener
 * with a null type set serves as the default for unmatched types.
 */
public class YeeCallerListenerManager implements YeeCallerListener {
	protected ReadWriteLock lock = new ReentrantReadWriteLock();

	protected Map<String, YeeCallerListener> callerListenerMap = new HashMap<String, YeeCallerListener>();

	protected Set<YeeCallerListener> callerListeners = new HashSet<YeeCallerListener>();

	protected YeeCallerListener defaultCallerListener;

	public YeeCallerListenerManager() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.gardavan.yee.caller.YeeCallerListener#getListenedDataTypes()
	 */
	@Override
	public Set<String> getListenedDataTypes() {
		Set<String> dataTypes = new HashSet<String>();
		lock.readLock().lock();
		try {
			for (YeeCallerListener callerListener : callerListeners) {
				// the default listener's type set is null
				if (callerListener.getListenedDataTypes() != null) {
					dataTypes.addAll(callerListener.getListenedDataTypes());
				}
			}
			return dataTypes;
		} finally {
			lock.readLock().unlock();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.gardavan.yee.caller.YeeCallerListener#onCall(org.gardavan.yee.caller
	 * .YeeCallerHandle, java.lang.String, java.io.Serializable)
	 */
	@Override
	public Serializable onCall(YeeCallerHandle callerHandle, String dataType,
			Serializable object) throws Exception {
		// The read lock stays held while the listener runs. A listener must not add or remove
		// listeners from inside onCall, because this thread cannot take the write lock while it
		// holds the read lock.
		lock.readLock().lock();
		try {
			YeeCallerListener listener = callerListenerMap.get(dataType);
			if (listener == null) {
				if (defaultCallerListener == null) {
					// YeeClientChannelCaller catches this exception and sends it back to the
					// caller as the response.
					throw new NullPointerException(String.format(
							"Unknowned dataType '%s'!", dataType));
				}
				return defaultCallerListener.onCall(callerHandle, dataType,
						object);
			}
			return listener.onCall(callerHandle, dataType, object);
		} finally {
			lock.readLock().unlock();
		}
	}

	public void addYeeCallerListener(YeeCallerListener yeeCallerListener) {
		Validate.notNull(yeeCallerListener, "yeeCallerListener is null!");
		lock.writeLock().lock();
		try {
			// Adding the same listener instance a second time is ignored. A refused listener is
			// not kept.
			if (!callerListeners.contains(yeeCallerListener)) {
				addToCallerListenerMap(yeeCallerListener);
				callerListeners.add(yeeCallerListener);
			}
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Runs under the write lock. A second default listener, or a type already mapped to another
	 * listener, throws DuplicatedResourceException.
	 */
	protected void addToCallerListenerMap(YeeCallerListener yeeCallerListener) {
		if (yeeCallerListener.getListenedDataTypes() == null) {
			if (defaultCallerListener != null) {
				throw new DuplicatedResourceException(
						"Default caller listener has been existed!");
			}
			defaultCallerListener = yeeCallerListener;
			return;
		}
		// every type is checked before any is mapped, so a refused listener maps none
		for (String dataType : yeeCallerListener.getListenedDataTypes()) {
			YeeCallerListener listener = callerListenerMap.get(dataType);
			if (listener != null) {
				throw new DuplicatedResourceException(String.format(
						"DataType '%s' has been existed!", dataType));
			}
		}
		for (String dataType : yeeCallerListener.getListenedDataTypes()) {
			callerListenerMap.put(dataType, yeeCallerListener);
		}
	}

	public void removeYeeCallerListener(YeeCallerListener yeeCallerListener) {
		Validate.notNull(yeeCallerListener, "yeeCallerListener is null!");
		lock.writeLock().lock();
		try {
			callerListeners.remove(yeeCallerListener);
			removeFromCallerListenerMap(yeeCallerListener);
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Removes entries by the listener's current type set, so the listener must report the same
	 * types it had when added. A listener with a null type set clears the default if it is the one.
	 */
	protected void removeFromCallerListenerMap(
			YeeCallerListener yeeCallerListener) {
		if (yeeCallerListener.getListenedDataTypes() == null) {
			if (defaultCallerListener == yeeCallerListener) {
				defaultCallerListener = null;
			}
			return;
		}
		for (String dataType : yeeCallerListener.getListenedDataTypes()) {
			callerListenerMap.remove(dataType);
		}
	}
}
