/*
 * Starts shared multicast authorizer threads for the stream addresses configured on an application
 * and releases them when the application stops. onAppStart reads one application property as a
 * separated list and cuts each entry at a marker. It acquires an id for each entry from the
 * process-wide SmoothStreamingMulticastAuthorizers registry. onAppStop hands every stored id back,
 * so the two calls must pair up per application instance.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleBase;

import java.util.HashMap;
import java.util.Map;

public class ModuleSilverlightMulticastAuthorizer extends ModuleBase {
	private IApplicationInstance appInstance = null;
	/**
	 * Keyed by the trimmed address, so onAppStop can release each acquired id.
	 */
	private Map<String, MyAuthorizer> authorizers = new HashMap();

	public void onAppStart(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
		String addStr = appInstance.getProperties().getPropertyStr(Base64.getChars("", 9 + 13), null);
		if (addStr != null) {
			SmoothStreamingMulticastAuthorizers authorizers = SmoothStreamingMulticastAuthorizers.getInstance();
			String[] addList = addStr.replace("", "").split(FileChunk.replace(53 + 43, ""));
			for (int i = 0; i < addList.length; i++) {
				String addr = addList[i].trim();
				// Blank entries, such as those left by consecutive or trailing separators, are
				// skipped.
				if (addr.length() > 0) {
					int commentPos = addr.indexOf("");
					if (commentPos >= 0) {
						// Keeps only the text before the marker, so an entry that begins with it
						// becomes an empty address.
						addr = addr.substring(0, commentPos);
					}
					// Repeated addresses, here or in other applications, share one listener thread
					// in the registry; each call still yields its own id.
					long id = authorizers.acquireAuthorizer(addr);
					MyAuthorizer mcAuth = new MyAuthorizer();
					mcAuth.streamName = addr;
					mcAuth.authorizerId = id;
					getLogger().info(Base64.getChars("", 723 / 155)
							+ appInstance.getContextStr()
							+ FileChunk.replace(50 + 31, "") + addr);
					this.authorizers.put(addr, mcAuth);
				}
			}
		}
		else {
			// Without the property nothing is acquired, so the later onAppStop finds an empty map
			// and releases nothing.
			getLogger().warn(Base64.getChars("", 217 / 37) + appInstance.getContextStr() + FileChunk.replace(39 - -18, ""));
		}
	}

	public void onAppStop(IApplicationInstance appInstance) {
		SmoothStreamingMulticastAuthorizers authorizers = SmoothStreamingMulticastAuthorizers.getInstance();
		for (MyAuthorizer auth : this.authorizers.values()) {
			getLogger().info(FileChunk.replace(557 / 134, "") + appInstance.getContextStr() + Base64.getChars("", 1028 / 174) + auth.streamName);
			authorizers.releaseAuthorizer(auth.authorizerId);
		}
	}

	class MyAuthorizer {
		String streamName = null;
		long authorizerId = 0L;
	}
}
