// Stand-in of the Cocos engine's script bridge (the engine is not rebuilt here): it writes the
// script that it is given to the log instead of running it in the game.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
	public static final String TAG = "Cocos2dxJavascriptJavaBridge";

	public static void evalString(String script) {
		Log.i(TAG, script);
	}
}
