/*
 * Stand-in for the SWT Designer resource helper that reads images out of a plug-in bundle;
 * no registry serves it. Written from its one caller, AsciiTable.
 */
package com.swtdesigner;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Image;

public class ResourceManager {

	/**
	 * @return the image at the path inside the named bundle, made once and then cached
	 */
	public static Image getPluginImage(String pluginId, String path) {
		Map<String, Object> cache = SWTResourceManager.getCache();
		String key = "plugin:" + pluginId + ":" + path;
		if (!cache.containsKey(key)) {
			URL url = Platform.getBundle(pluginId).getEntry(path);
			try {
				cache.put(key, url == null ? null : SWTResourceManager.loadImage(url.openStream()));
			}
			catch (IOException e) {
				return null;
			}
		}
		return (Image) cache.get(key);
	}
}
