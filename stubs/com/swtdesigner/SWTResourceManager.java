/*
 * Stand-in for the SWT Designer resource helper that the dialogs call; no registry serves it.
 * Written from its callers: colours, fonts and images are made once for the current Display
 * and handed out again from a cache.
 */
package com.swtdesigner;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {

	private static Map<String, Object> cache = new HashMap<String, Object>();

	public static Color getColor(int r, int g, int b) {
		String key = "color:" + r + "," + g + "," + b;
		if (!cache.containsKey(key))
			cache.put(key, new Color(Display.getCurrent(), r, g, b));
		return (Color) cache.get(key);
	}

	/**
	 * @param name the font's name; an empty name stands for the display's default font
	 */
	public static Font getFont(String name, int size, int style) {
		String key = "font:" + name + "," + size + "," + style;
		if (!cache.containsKey(key)) {
			if (name.length() == 0)
				name = Display.getCurrent().getSystemFont().getFontData()[0].getName();
			cache.put(key, new Font(Display.getCurrent(), new FontData(name, size, style)));
		}
		return (Font) cache.get(key);
	}

	/**
	 * @param path the class-path resource, absolute or relative to the class
	 */
	public static Image getImage(Class<?> clazz, String path) {
		String key = "image:" + clazz.getName() + ":" + path;
		if (!cache.containsKey(key))
			cache.put(key, loadImage(clazz.getResourceAsStream(path)));
		return (Image) cache.get(key);
	}

	static Image loadImage(InputStream in) {
		if (in == null)
			return null;
		try {
			return new Image(Display.getCurrent(), in);
		}
		finally {
			try {
				in.close();
			}
			catch (java.io.IOException e) {
			}
		}
	}

	static Map<String, Object> getCache() {
		return cache;
	}
}
