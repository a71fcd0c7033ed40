/*
 * Serves as a channel listener for tests. Each of the three onReceived overloads funnels into
 * record, which queues the source, data id, type and data for take, and optionally echoes the same
 * type and data back through the handle.
 */
package org.gardavan.yee.factory;

import java.io.Serializable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.gardavan.yee.channel.YeeChannelDataHandle;
import org.gardavan.yee.channel.YeeChannelListener;
import org.gardavan.yee.exception.CommunicationException;

/**
 * A channel listener that records what it receives and, if told to, answers with the same data.
 */
public class Received implements YeeChannelListener {
	/**
	 * One received message; fields are public for direct assertions.
	 */
	public static class Data {
		public String source, id, type;

		public Object data;
	}

	final BlockingQueue<Data> received = new LinkedBlockingQueue<Data>();

	final boolean answers;

	public Received(boolean answers) {
		this.answers = answers;
	}

	/**
	 * Waits up to 10 s and throws an AssertionError so a missing message fails the test instead of
	 * returning null.
	 */
	public Data take() throws InterruptedException {
		Data data = received.poll(10, TimeUnit.SECONDS);
		if (data == null) {
			throw new AssertionError("nothing received in time");
		}
		return data;
	}

	void record(YeeChannelDataHandle handle, String type, Object object) {
		Data data = new Data();
		data.source = handle.getSourceId();
		data.id = handle.getDataId();
		data.type = type;
		data.data = object;
		// Queued before answering, so take still sees the message if the response throws.
		received.add(data);
		try {
			if (!answers) {
				return;
			} else if (object instanceof String) {
				handle.response(type, (String) object);
			} else if (object instanceof byte[]) {
				handle.response(type, (byte[]) object);
			} else {
				handle.response(type, (Serializable) object);
			}
		} catch (CommunicationException e) {
			// The listener methods declare no checked exceptions, so a failed response is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}

	public void onReceived(YeeChannelDataHandle handle, String type, String data) {
		record(handle, type, data);
	}

	public void onReceived(YeeChannelDataHandle handle, String type, Serializable data) {
		record(handle, type, data);
	}

	public void onReceived(YeeChannelDataHandle handle, String type, byte[] data) {
		record(handle, type, data);
	}
}
