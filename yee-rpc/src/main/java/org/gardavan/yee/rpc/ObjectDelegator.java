/*
 * Two-way conversion between an object and a delegate for a target class.
 */
package org.gardavan.yee.rpc;

public interface ObjectDelegator {

    Object delegate(Object object, Class<?> targetClass);

    Object undelegate(Object delegateObject);
}
