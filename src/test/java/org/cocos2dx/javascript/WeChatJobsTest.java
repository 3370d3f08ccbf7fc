/*
 * Runs each WeChat job against WeChatApp installed at a given API level. A test installs WeChat,
 * starts AppActivity, makes a request through WeChatShare and reads what WeChat got, through
 * receive or the provider's miniProgram. It then answers with answer, answerPay or ask and
 * compares the scripts the game got. install must come before start; it clears paid, miniProgram
 * and the last received request, and answer copies that request's transaction into its response.
 */
package org.cocos2dx.javascript;

import static org.cocos2dx.javascript.AppActivityTest.gameCalls;
import static org.cocos2dx.javascript.AppActivityTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.telnenia.wxshare.WeChatShare;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wechatapp.WeChatApp;

@RunWith(RobolectricTestRunner.class)
public class WeChatJobsTest {
	/**
	 * The OpenSDK level WeChat reports in its package metadata; tests that expect WeChat to take a
	 * request install it at this level.
	 */
	private static final int API_LEVEL = 0x28000000;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void shareImageReachesWeChatAndItsAnswerTheGame() throws Exception {
		WeChatApp.install(API_LEVEL);
		WeChatShare weChat = start();
		File image = folder.newFile("share.png");
		// A 300x200 source, so the 150x150 size of the thumb checked below differs from the
		// image's own size.
		Bitmap bmp = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(image)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		String transaction = weChat.shareImage(SendMessageToWX.Req.WXSceneTimeline, "title", "desc", image.getPath(), null);

		assertTrue(transaction.startsWith("wxshare_img"));
		SendMessageToWX.Req req = WeChatApp.receive(new SendMessageToWX.Req());
		assertEquals(transaction, req.transaction);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertTrue(((WXImageObject) req.message.mediaObject).imageData.length > 0);
		Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
		assertEquals(150, thumb.getWidth());
		assertEquals(150, thumb.getHeight());

		// The entry activity that took the answer finishes itself; the game gets ret 1, errCode
		// "0", the same transaction and errStr as the text "null".
		assertTrue(WeChatApp.answer(new SendMessageToWX.Resp()).isFinishing());
		assertEquals(List.of("DeviceModule.onShareCall(1,\"" + transaction + "\",1,\"0\",\"null\");"), gameCalls());
	}

	@Test
	public void shareOfAMissingImageSendsNothing() {
		WeChatApp.install(API_LEVEL);
		WeChatShare weChat = start();

		// A path with no file gives an empty transaction and, unlike an unsupported request, tells
		// the game nothing.
		assertEquals("", weChat.shareImage(0, "title", "desc", folder.getRoot() + "/none.png", null));
		assertNull(WeChatApp.receive(new SendMessageToWX.Req()));
		assertEquals(List.of(), gameCalls());
	}

	@Test
	public void shareWithWeChatTooOldForTheTimelineIsUnsupportedAtOnce() throws Exception {
		// With this level, lower than API_LEVEL, the share is refused before anything reaches
		// WeChat and the game gets ret 3 at once, as when WeChat is missing.
		WeChatApp.install(0x21020000);
		WeChatShare weChat = start();

		assertEquals("", weChat.shareImage(0, "title", "desc", folder.newFile("share.png").getPath(), null));
		assertNull(WeChatApp.receive(new SendMessageToWX.Req()));
		assertEquals(List.of("DeviceModule.onShareCall(1,\"\",3,\"-1\",\"\");"), gameCalls());
	}

	@Test
	public void loginAnswerWithACodeReachesTheGame() {
		WeChatApp.install(API_LEVEL);
		WeChatShare weChat = start();

		assertEquals("", weChat.login("snsapi_userinfo", "state", ""));
		assertEquals("snsapi_userinfo", WeChatApp.receive(new SendAuth.Req()).scope);
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.code = "auth-code-1";
		// With errCode left unset, the game sees ret 0, errCode "0", the code and the empty
		// extData passed to login.
		WeChatApp.answer(resp);

		assertEquals(List.of("DeviceModule.onLogin(1,0,\"0\",\"auth-code-1\",\"\");"), gameCalls());
	}

	@Test
	public void loginFailuresMapTheirErrCodeToRet() {
		WeChatApp.install(API_LEVEL);
		// No login request is made, so nothing was received and each answer's transaction stays
		// unset.
		start();
		for (int errCode : new int[] { -4, -2, -5, -1 }) {
			SendAuth.Resp resp = new SendAuth.Resp();
			resp.errCode = errCode;
			WeChatApp.answer(resp);
		}

		// Expected ret per errCode: -4 gives 1, -2 gives 2, -5 gives 3 and -1 gives 4, each with
		// the code written as "null".
		assertEquals(List.of(
				"DeviceModule.onLogin(1,1,\"-4\",\"null\",\"\");",
				"DeviceModule.onLogin(1,2,\"-2\",\"null\",\"\");",
				"DeviceModule.onLogin(1,3,\"-5\",\"null\",\"\");",
				"DeviceModule.onLogin(1,4,\"-1\",\"null\",\"\");"), gameCalls());
	}

	@Test
	public void miniProgramReachesWeChatAndItsAnswerTheGame() {
		WeChatApp.install(API_LEVEL);
		WeChatShare weChat = start();

		assertTrue(weChat.launchMiniProgram("gh_game", "pages/index?level=2", "1", ""));
		// The provider's selectionArgs hold app id, user name, path, type and extData, so indexes
		// 1 to 3 are the user name, path and type passed in.
		assertArrayEquals(new String[] { "gh_game", "pages/index?level=2", "1" }, Arrays.copyOfRange(WeChatApp.miniProgram, 1, 4));
		WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
		resp.extMsg = "{\"score\":7}";
		WeChatApp.answer(resp);

		// A success answer gives ret 1, and extMsg arrives as a quoted string with its own quotes
		// escaped.
		assertEquals(List.of("DeviceModule.onMiniProgram(\"{\\\"score\\\":7}\",1,\"0\",\"null\");"), gameCalls());
	}

	@Test
	public void miniProgramFailuresAndBadTypes() {
		WeChatApp.install(API_LEVEL);
		WeChatShare weChat = start();

		// The type "release" makes launchMiniProgram return false, and WeChat's provider is never
		// queried, since miniProgram stays null.
		assertFalse(weChat.launchMiniProgram("gh_game", "pages/index", "release", ""));
		assertNull(WeChatApp.miniProgram);
		WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
		resp.errCode = -1;
		resp.errStr = "no such page";
		// An answer arriving anyway with errCode -1 gives the game ret 2 and the errStr, with the
		// unset extMsg written as "null".
		WeChatApp.answer(resp);

		assertEquals(List.of("DeviceModule.onMiniProgram(\"null\",2,\"-1\",\"no such page\");"), gameCalls());
	}

	@Test
	public void payAnswerReachesTheGameUnpaidUnlessPaid() {
		WeChatApp.install(API_LEVEL);
		start();
		// The first pay answer is sent before paid is set, so it carries a user cancel.
		WeChatApp.answerPay();
		WeChatApp.paid = true;
		WeChatApp.answerPay();

		// Pay results use platform 2: the cancel (-2) gives ret 2 and the success gives ret 0.
		assertEquals(List.of(
				"DeviceModule.onPayCall(2,2,\"-2\",\"null\");",
				"DeviceModule.onPayCall(2,0,\"0\",\"null\");"), gameCalls());
	}

	@Test
	public void requestFromWeChatOnlyClosesTheEntryActivity() {
		WeChatApp.install(API_LEVEL);
		start();

		// A request coming from WeChat, not an answer, only opens the entry activity, which
		// finishes without calling the game.
		assertTrue(WeChatApp.ask(new LaunchFromWX.Req()).isFinishing());
		assertEquals(List.of(), gameCalls());
	}
}
