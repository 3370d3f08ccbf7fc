// Stand-in of the WeChat app on the Robolectric device (a host program and a sign-in and pay
// service, not rebuilt here). It makes the device look as if WeChat were installed, keeps the
// requests that the SDK hands it, and answers through the SDK's own channel into the app's
// WXEntryActivity. It never pays on its own: a pay answer is paid only once a test sets paid.
package wechatapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class WeChatApp {
	public static final String PACKAGE = "com.tencent.mm";

	/** Whether the next pay answer is paid; only a test sets it, install clears it. */
	public static boolean paid;
	/** The arguments of the last mini program launch: app id, user name, path, type, extData. */
	public static String[] miniProgram;
	private static BaseReq received;

	/** Installs WeChat supporting the given OpenSDK API level. */
	public static void install(int apiLevel) {
		paid = false;
		miniProgram = null;
		received = null;
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", apiLevel);
		ShadowPackageManager packages = shadowOf(app().getPackageManager());
		packages.installPackage(info);
		ComponentName launcher = new ComponentName(PACKAGE, PACKAGE + ".ui.LauncherUI");
		packages.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(launcher, filter);
		Robolectric.setupContentProvider(MiniProgramProvider.class, "com.tencent.mm.sdk.comm.provider");
	}

	/** Reads the next request that the app sent to WeChat into req; null when none was sent. */
	public static <T extends BaseReq> T receive(T req) {
		Intent intent = nextStarted(PACKAGE);
		if (intent == null) {
			return null;
		}
		req.fromBundle(intent.getExtras());
		received = req;
		return req;
	}

	/** Answers the last received request with resp, in the app's WXEntryActivity. */
	public static Activity answer(BaseResp resp) {
		if (received != null) {
			resp.transaction = received.transaction;
		}
		Bundle bundle = new Bundle();
		resp.toBundle(bundle);
		return deliver(bundle);
	}

	/** A pay answer, unpaid unless a test set paid. */
	public static Activity answerPay() {
		PayResp resp = new PayResp();
		resp.errCode = paid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL;
		return answer(resp);
	}

	/** A request from WeChat to the app. */
	public static Activity ask(BaseReq req) {
		Bundle bundle = new Bundle();
		req.toBundle(bundle);
		return deliver(bundle);
	}

	private static Activity deliver(Bundle bundle) {
		bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = app().getPackageName();
		args.content = "weixin://sendresp";
		args.bundle = bundle;
		MMessageActV2.send(app(), args);
		Intent intent = nextStarted(args.targetPkgName);
		try {
			Class<? extends Activity> entry = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(entry, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Intent nextStarted(String pkg) {
		Intent intent;
		do {
			intent = shadowOf(app()).getNextStartedActivity();
		} while (intent != null && (intent.getExtras() == null || !pkg.equals(intent.getComponent().getPackageName())));
		return intent;
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** WeChat's provider for mini program launches: it keeps what it was asked. */
	public static class MiniProgramProvider extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			if (uri.getPath().equals("/launchWXMiniprogram")) {
				miniProgram = selectionArgs;
			}
			return null;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
