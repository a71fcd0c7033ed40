package org.gardavan.yee.rpc;

/**
 * 服务类型
 *
 */
public enum ServiceType
{
	// 主服务,一个地址上只能有一个，不能加入服务集群
	MASTER,
	// 独立服务，可以加入一个服务集群
	SLAVE,
	// 服务集群，不可以加入任何服务
	CLUSTER

}
