package org.cocos2dx.javascript;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class Utils {
	public static boolean isStrEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * JPEG, as WeChat refuses thumbData over 64 KB and a lossless 150x150 image can pass that.
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}

	/**
	 * Parses "key=value;key=value;". A value runs to the next ';' and may be empty.
	 */
	public static Map<String, String> getPropertyMap(String str) {
		Map<String, String> props = new HashMap<String, String>();
		for (String pair : str.split(";")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				props.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return props;
	}
}
