/*
 * Per-thread holder of the expiration attached to the RPC call being handled; reads 0 until set on
 * that thread.
 */
package org.gardavan.yee.rpc;

// 用来通报回调服务端请求的超时时间
public class CallExpirationSetter {
	public static ThreadLocal<Long> expirationTime = new ThreadLocal<Long>() {
		@Override
		protected Long initialValue() {
			return 0L;
		}
	};

	public static void set(long expiration) {
		expirationTime.set(expiration);
	}

	public static long get() {
		return expirationTime.get();
	}
}
