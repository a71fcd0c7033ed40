/*
 * Client-side base channel that builds its server selector by reflection during construction, from
 * the class named in properties or MasterSlaveServerSelector by default. That class needs a public
 * constructor taking Properties and ServerInfoParser. Because getServerInfoParser() is called from
 * this constructor, subclass implementations run before the subclass's own fields are set.
 * sendClientId sends an empty exchange-ID message to the superior endpoint and logs any failure
 * rather than throwing it.
 */
package org.gardavan.yee.channel;

import java.lang.reflect.Constructor;
import java.util.Properties;

import org.gardavan.lang.util.ClassLoaderUtils;
import org.gardavan.lang.util.ExceptionUtils;
import org.gardavan.yee.exception.CommunicationException;
import org.gardavan.yee.message.BodyDataType;
import org.gardavan.yee.message.YeeMessage;
import org.gardavan.yee.message.YeeMessageUtils;
import org.gardavan.yee.selector.ServerInfoParser;
import org.gardavan.yee.selector.YeeServerSelector;

public abstract class AbstractYeeClientChannel extends AbstractYeeChannel
		implements YeeClientChannel {

	protected YeeServerSelector serverSelector;

	protected AbstractYeeClientChannel(String sourceId, Properties properties) {
		super(sourceId, properties);
		createServerSelector();
	}

	/**
	 * Any loading, lookup or construction failure, or a class that is not a YeeServerSelector,
	 * becomes an IllegalArgumentException.
	 */
	protected void createServerSelector() {
		String serverSelectorClazz =
				ChannelPropsHelper.getServerSelector(props);
		try {
			Class clazz =
					ClassLoaderUtils.getDefaultClassLoader().loadClass(
							serverSelectorClazz);
			Class[] parameterTypes = { Properties.class, ServerInfoParser.class };
			Constructor constructor = clazz.getConstructor(parameterTypes);
			Object[] params = { props, getServerInfoParser() };
			serverSelector = (YeeServerSelector) constructor.newInstance(params);
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public void setHeartbeatPayload(HeartbeatPayload heartbeatPayload) {
		this.heartbeatPayload = heartbeatPayload;
	}

	protected abstract ServerInfoParser getServerInfoParser();

	/**
	 * The message goes through send, so it can block or fail like any other send while
	 * disconnected.
	 */
	protected void sendClientId() {
		try {
			YeeMessage yeeMessage =
					createYeeMessage(null, YeeMessageUtils.DEST_SUPERIOR,
							BodyDataType.ByteArray,
							YeeMessageUtils.YM_EXCHANGE_ID, null);
			send(yeeMessage);
		} catch (CommunicationException e) {
			logger.warn(ExceptionUtils.stackTrace2String(e));
		}
	}
}
