/*
 * Starts AppActivity under Robolectric on a device without WeChat and checks that each request
 * fails at once and is reported to the game. start and gameCalls are shared with WeChatJobsTest,
 * which reads the scripts the game received from the log under the bridge's tag.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telnenia.wxshare.WeChatShare;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	/** Starts the game's activity as the launcher does and returns its WeChat bridge. */
	static WeChatShare start() {
		// setup() drives the activity through onCreate, so the returned bridge has already been
		// built and given the activity by init.
		return Robolectric.buildActivity(AppActivity.class).setup().get().weChatShare;
	}

	/** The scripts that reached the game, once the main looper has run what is posted to it. */
	static List<String> gameCalls() {
		// Work posted to the main looper runs first, so every script sent so far is in the log
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG)) {
			calls.add(item.msg);
		}
		return calls;
	}

	@Test
	public void withoutWeChatEachRequestReachesTheGameAsUnsupported() {
		WeChatShare weChat = start();
		assertFalse(weChat.isWeixinInstalled());
		assertEquals(0, weChat.getSupportedApiLevel());

		assertEquals("", weChat.shareImage(0, "title", "desc", "/sdcard/share.png", null));
		assertEquals("", weChat.login("snsapi_userinfo", "state", ""));
		assertFalse(weChat.launchMiniProgram("gh_game", "pages/index", "0", ""));

		// Each unsupported request reaches the game with ret 3 and errCode "-1"; the mini program
		// result's first argument is null and is written bare.
		assertEquals(List.of(
				"DeviceModule.onShareCall(1,\"\",3,\"-1\",\"\");",
				"DeviceModule.onLogin(1,3,\"-1\",\"\",\"\");",
				"DeviceModule.onMiniProgram(null,3,\"-1\",\"\");"), gameCalls());
	}
}
