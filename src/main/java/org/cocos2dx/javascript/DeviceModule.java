/*
 * Turns each WeChat result into one script call on the game's DeviceModule object. The four public
 * methods pass the function name and their arguments, in order, to callScript. It builds the call
 * text and has the engine's bridge run that text on the GL thread.
 */
package org.cocos2dx.javascript;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * Hands WeChat results to the game's script: each call runs the same-named function of the
 * script's DeviceModule object on the engine's GL thread.
 */
public class DeviceModule {
	public static void onShareCall(int platform, String transaction, int ret, String errCode, String errStr) {
		callScript("onShareCall", platform, transaction, ret, errCode, errStr);
	}

	public static void onPayCall(int platform, int ret, String errCode, String errStr) {
		callScript("onPayCall", platform, ret, errCode, errStr);
	}

	public static void onLogin(int platform, int ret, String errCode, String code, String extData) {
		callScript("onLogin", platform, ret, errCode, code, extData);
	}

	public static void onMiniProgram(String extraData, int ret, String errCode, String errStr) {
		callScript("onMiniProgram", extraData, ret, errCode, errStr);
	}

	private static void callScript(String function, Object... args) {
		StringBuilder script = new StringBuilder("DeviceModule.").append(function).append('(');
		for (int i = 0; i < args.length; i++) {
			if (i > 0) {
				script.append(',');
			}
			// Backslashes are doubled first so that the ones added before quotes and line breaks
			// are not doubled again; {"score":7} becomes "{\"score\":7}".
			if (args[i] instanceof String) {
				String str = ((String) args[i]).replace("\\", "\\\\").replace("\"", "\\\"")
						.replace("\n", "\\n").replace("\r", "\\r");
				script.append('"').append(str).append('"');
			} else {
				// Numbers and null are appended bare, so a null string reaches the script as null,
				// not "null".
				script.append(args[i]);
			}
		}
		// The text is final because the anonymous Runnable captures it.
		final String js = script.append(");").toString();
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxJavascriptJavaBridge.evalString(js);
			}
		});
	}
}
