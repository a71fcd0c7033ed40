/*
 * Handles incoming messages for the listed data types; a null set marks the default listener.
 */
package org.gardavan.yee.caller;

import java.io.Serializable;
import java.util.Set;

public interface YeeCallerListener {
	Set<String> getListenedDataTypes();

	Serializable onCall(YeeCallerHandle callerHandle, String dataType,
			Serializable object) throws Exception;
}
