// Stand-in of the Cocos engine's helper (the engine is not rebuilt here): there is no GL thread,
// so a runnable for it runs at once on the calling thread.
package org.cocos2dx.lib;

public class Cocos2dxHelper {
	public static void runOnGLThread(Runnable runnable) {
		runnable.run();
	}
}
