/*
 * Reads the configured maximum number of delegate objects from a Properties object, falling back
 * to a fixed default when the key is absent and rejecting negative values.
 */
package org.gardavan.yee.rpc;

import java.util.Properties;

import org.gardavan.base.types.DataTypeUtils;

public abstract class RpcPropsHelper {

    public final static String PROP_YC_DELEGATE_OBJECTS_MAX = "yc.delegate.objects.max";
    public final static int DEFAULT_YC_DELEGATE_OBJECTS_MAX = 1000;

    /**
     * A missing property gives 1000. Zero is accepted and a negative value is rejected.
     */
    public static int getMaxDelegateObjets(Properties props) {
	// props must not be null, since the lookup is called on it directly.
	String prop = props.getProperty(PROP_YC_DELEGATE_OBJECTS_MAX);
	if (prop == null) {
	    return DEFAULT_YC_DELEGATE_OBJECTS_MAX;
	}
	// Text that is present is parsed as an int.
	int maxDelegateObjects = DataTypeUtils.intValue(prop);
	if (maxDelegateObjects < 0) {
	    throw new IllegalArgumentException(
		    "Mac delegate objects are less than 0!");
	}
	return maxDelegateObjects;
    }
}
