/*
 * String data-type keys that tag RPC messages on a caller channel; the delegates in this package
 * send YM_RPC_SVC_CALL and YM_RPC_DELEGATE_CALL, and ServiceCallerListener dispatches incoming
 * calls on those two keys.
 */
package org.gardavan.yee.message;

public abstract class YeeRpcMessages {
	public static final String YM_C_RPC_SVC_REGIST = "ym.c.rpc.svc.regist",
			YM_C_RPC_SVC_UNREGIST = "ym.c.rpc.svc.unregist",
			YM_C_RPC_SVC_LOOKUP = "ym.c.rpc.svc.lookup",
			YM_RPC_SVC_CALL = "ym.rpc.svc.call",
			YM_RPC_DELEGATE_CALL = "ym.rpc.delegate.call",
			YM_RPC_SVC_REGIST = "ym.rpc.rsvc.regist",
			YM_RPC_SVC_UNREGIST = "ym.rpc.rsvc.unregist",
			YM_RPC_SVC_LOOKUP = "ym.rpc.svc.lookup",
			YM_RPC_SVC_LOOKUP_DEST = "ym.rpc.svc.lookup.dest",
			YM_RPC_SVC_LOOKUP_ALL = "ym.rpc.svc.lookup.all",
			YM_RPC_SVC_CALL_DEST = "ym.rpc.svc.call.dest";
}
