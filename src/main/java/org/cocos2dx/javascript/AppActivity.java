package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Bundle;

import com.telnenia.wxshare.WeChatShare;

/**
 * The game's main activity: it owns the WeChat bridge for its whole life.
 */
public class AppActivity extends Activity {
	WeChatShare weChatShare;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		weChatShare = new WeChatShare();
		weChatShare.init(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		weChatShare.onStop();
	}

	@Override
	protected void onDestroy() {
		weChatShare.onDestroy();
		super.onDestroy();
	}
}
