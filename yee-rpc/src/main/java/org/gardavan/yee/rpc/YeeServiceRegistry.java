package org.gardavan.yee.rpc;

import java.util.Set;

import org.gardavan.yee.exception.CommunicationException;
import org.gardavan.yee.exception.RegistrationException;

/**
 * Services are registered either by interface with a ServiceType or under an explicit name. Each
 * form has its own unregister and lookup methods.
 */
public interface YeeServiceRegistry extends ObjectDelegator
{

	/**
	 * 服务注册
	 *
	 * @param serviceInterface
	 *            服务接口类
	 * @param service
	 *            服务的实现对象
	 * @param serviceType
	 *            服务类型
	 * @throws RegistrationException
	 *             注册失败
	 */
	public void registService(Class<?> serviceInterface, Object service,
			ServiceType serviceType) throws RegistrationException;

	/**
	 * 服务注销
	 *
	 * @param serviceInterface
	 *            服务接口类
	 * @param service
	 *            服务的实现对象
	 * @return
	 * @throws RegistrationException
	 */
	public boolean unregistService(Class<?> serviceInterface, Object service)
			throws RegistrationException;

	/**
	 * 查找服务
	 *
	 * @param serviceInterface
	 *            服务接口类
	 * @return 服务调用对象
	 * @throws CommunicationException
	 *             通信失败
	 */
	public Object lookup(Class<?> serviceInterface)
			throws CommunicationException;

	/**
	 * 服务注册
	 *
	 * @param serviceName
	 *            服务名
	 * @param serviceInterface
	 *            服务接口类
	 * @param service
	 *            服务的实现对象
	 * @throws RegistrationException
	 *             注册失败
	 */
	public void registNamedService(String serviceName, Class<?> serviceInterface,
			Object service) throws RegistrationException;

	/**
	 * 服务注销
	 * @param serviceName
	 *            服务名
	 * @return
	 * @throws RegistrationException
	 */
	public boolean unregistNamedService(String serviceName) throws RegistrationException;

	/**
	 * 查找服务
	 *
	 * @param serviceName
	 *            服务名
	 * @return 服务调用对象
	 * @throws CommunicationException
	 *             通信失败
	 */
	public Object lookupNamedService(String serviceName)
			throws CommunicationException;


	/**
	 * 添加TLS属性
	 * 
	 * @param property
	 */
	public void addTlsContextProperty(String property);

	/**
	 * 删除TLS属性
	 * 
	 *
	 * @param property
	 */
	public void removeTlsContextProperty(String property);

	/**
	 * 获取TLS属性集合
	 * 
	 *
	 * @return
	 */
	public Set<String> getTlsContextProperties();
}
