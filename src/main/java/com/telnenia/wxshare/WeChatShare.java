/*
 * Wraps the WeChat SDK for sharing an image, logging in and launching a mini program. init must be
 * called first: it stores the activity and a ResultHandler in static fields, creates the API
 * object and registers the app. Each request is sent with sendReq, and its result arrives later
 * through WXEntryActivity, which posts a "key=value;" string back via postMessage. ResultHandler
 * parses that string and forwards it to DeviceModule. When a capability check fails, the request
 * method posts its own failure message with ret 3 and errCode -1, so the caller still receives a
 * callback.
 */
package com.telnenia.wxshare;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.cocos2dx.javascript.DeviceModule;
import org.cocos2dx.javascript.Utils;

public class WeChatShare {
	private static final String TAG = WeChatShare.class.getName();
	
	/**
	 * These fields are static so that the static postMessage and WXEntryActivity can reach them
	 * without an instance. Every instance shares them, and the last call to init sets them.
	 */
	private static Activity activity = null;
	private static ResultHandler handler = null;
	private IWXAPI api = null;
	private int counter = 1;
	
	public WeChatShare() {
	}	
	
	/**
	 * ResultHandler is built with the no-argument Handler constructor inside init. handleMessage
	 * therefore runs on the looper of the thread that called init, not on the thread that posts.
	 */
	public static void postMessage(Message message) {
		handler.sendMessage(message);		
	}
	
	/**
     * 创建一个唯一的请求的ID
     *
     * @param type 分享的类型，如："img", "webpage"等
     * @return 唯一的请求的ID
     */
    private String buildTransaction(final String type) {
        // For example, type "img" at millisecond 12345 gives "wxshare_img12345", and a null type
        // gives "wxshare_12345".
        return (type == null) ? "wxshare_" + System.currentTimeMillis() : "wxshare_" + type + System.currentTimeMillis();
    }
	   
	public Bitmap loadBitmap(String file) {
        Bitmap bitmap = null;

        // A path such as "assets/ui/a.png" is opened as "ui/a.png" through the AssetManager; any
        // other path is decoded as a file. The result is null when decoding fails or an
        // IOException occurs.
        if (file.startsWith("assets/")) {
            InputStream is = null;
            AssetManager assetManager = activity.getResources().getAssets();
            try {
                is = assetManager.open(file.substring("assets/".length()));
                bitmap = BitmapFactory.decodeStream(is);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed in finally so that it is released whether decoding succeeds
                // or throws.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            bitmap = BitmapFactory.decodeFile(file);
        }

        return bitmap;
    }
	
    /**
     * type becomes the request scene. The method returns the transaction id only when a request
     * was actually sent; otherwise it returns an empty string.
     */
    public String shareImage(int type, String title, String desc, String imgLocalPath, String imgURL) {
    	String transaction = "";
        
        if (canShare()) {
            if (Utils.isStrEmpty(imgLocalPath) && Utils.isStrEmpty(imgURL)) {
                Log.e(TAG, "share image fail, imgLocalPath is " + ((imgLocalPath == null) ? "null" : "\"\"") + "and imgURL is " + ((imgURL == null) ? "null" : "\"\""));
            } else {
                // A non-null local path takes priority over the URL, and the URL branch only logs
                // that URL sharing is unsupported.
                if (imgLocalPath != null) {
                    if (imageFileExists(imgLocalPath)) {
                        //创建Bitmap对象
                        Bitmap bmp = loadBitmap(imgLocalPath);

                        //创建WXImageObject对象
                        WXImageObject imgObj = new WXImageObject(bmp);

                        WXMediaMessage msg = new WXMediaMessage();
                        msg.title = title;
                        msg.description = desc;
                        msg.mediaObject = imgObj;
                        // The thumbnail is built from the same decoded bitmap instead of reading
                        // the file a second time.
                        msg.thumbData = createThumbnail(imgLocalPath, bmp);

                        //创建请求
                        transaction = buildTransaction("img");
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = transaction;
                        req.message = msg;
                        req.scene = type;
                        boolean ret = this.api.sendReq(req);

                        Log.e(TAG, "shareImage ret = " + ret);
                    } else {
                        Log.e(TAG, "share image fail, image is not find, path = " + imgLocalPath);
                    }
                } else if (imgURL != null) {
                    Log.e(TAG, "no support image url share");
                }
            }
        } else {            
        	// No WeChat round trip happens here, so a share result with ret 3 and an empty
        	// transaction is posted directly for ResultHandler case 1.
        	Message message = Message.obtain();
        	
    		message.what = 1; // share result
    		message.obj = String.format("ret=%d;transaction=%s;errCode=%d;errStr=%s;", 3, "", -1, "");
    		
    		postMessage(message);
        }

        return transaction;
    }
    
	/**
	 * The return value is always an empty string. The real login outcome arrives asynchronously as
	 * a what=2 message from WXEntryActivity.
	 */
	public String login(String scope, String state, String extData) {
	    
	    if (!canLogin()) {
	        
	        Message message = Message.obtain();
        	
    		message.what = 2; // login result
    		message.obj = String.format("ret=%d;errCode=%d;errStr=%s;", 3, -1, "");
    		
    		postMessage(message);
    		
	        return "";
	    }

	    try {
            SendAuth.Req req = new SendAuth.Req();
            // Empty arguments fall back to the default scope and state strings.
            req.scope=Utils.isStrEmpty(scope) ? "snsapi_userinfo" : scope;
            req.state=Utils.isStrEmpty(state) ? "wechat_sdk_login_greedycat" : state;
            this.api.sendReq(req);
        } catch (Exception e) {
            Log.e(TAG, "toLogin exception#" + e.getMessage());
        }

	    return "";
	}
	
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		
		WeChatShare.handler = null;
		WeChatShare.activity = null;
	}
	
	public void init(Activity act) {
		WeChatShare.activity = act;
    	Log.d(TAG, "initializing weixin sdk...");    	
    	WeChatShare.handler = new ResultHandler();
    	// The handler is created before the API object, so failure messages posted by the
    	// capability checks already have a target.
    	this.api = WXAPIFactory.createWXAPI(WeChatShare.activity, "YOUR_WECHAT_APP_ID", false);
    	registerApp();
	}
	
	public boolean launchMiniProgram(String userName, String path, String type, String extraData) {
        if (!this.isMiniProgramSupported()) {
        	Message message = Message.obtain();
        	
    		message.what = 3; // mini program result
    		message.obj = String.format("ret=%d;errCode=%d;errStr=%s;", 3, -1, "");
    		
    		postMessage(message);
    		
            return false;
        }

        try {
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = userName;
            req.path = path;
            // A non-numeric type throws NumberFormatException, which is caught below: the method
            // returns false and posts no message. Returning true means only that the request was
            // handed to the SDK.
            req.miniprogramType = Integer.parseInt(type);
            req.extData = extraData;
            this.api.sendReq(req);

            return true;
        } catch (Exception e) {
            Log.e(TAG, "WXMiniProgram exception#" + e.getMessage());
            return false;
        }
    }
	
	public byte[] createThumbnail(String file, Bitmap bmp) {
        byte[] bytes = null;

        if (bmp == null && file != "") {
            bmp = loadBitmap(file);
        }

        if (bmp != null) {
            // The image is scaled to exactly 150x150 whatever its aspect ratio, and the source
            // bitmap is recycled after scaling.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
            bmp.recycle();
            bytes = Utils.bmpToByteArray(thumbBmp, true);
        }

        return bytes;
    }
	
	public void onStop() {
		Log.d(TAG, "onStop");
	}
	
	public boolean imageFileExists(String path) {
        boolean bExists = false;

        // Paths with the "assets/" prefix are treated as existing without being checked; other
        // non-empty paths are checked on the file system.
        if (path.startsWith("assets/")) {
            bExists = true;
        } else if (path != null && path.length() > 0) {
            File fileInfo = new File(path);
            bExists = fileInfo.exists();
        }

        if (!bExists) {
            Log.e(TAG, "file does not exit, path = " + path);
        }

        return bExists;
    }
	
	public boolean registerApp() {
		boolean r = false;
		if (this.api != null) {
			r = this.api.registerApp("YOUR_WECHAT_APP_ID");
			Log.d(TAG, "registerApp: " + r);
		}
		return r;
	}
	
	// Checks whether Weixin is installed on the device
	public boolean isWeixinInstalled() {
		boolean r = (this.api != null) ? this.api.isWXAppInstalled() : false;
		Log.d(TAG, "isInstallWX: " + r);
		return r;
	}
	
	// Get supported weixin version    
	public int getSupportedApiLevel() {
		// Returns -1 when init has not run, so the version comparisons below then yield false.
		int r = (this.api != null) ? this.api.getWXAppSupportAPI() : -1;
		Log.d(TAG, "wxSdkVersion =  " + Integer.toHexString(r));
		return r;
	}
	
	// Checks whether the device support timeline
	public boolean isTimelineSupported() {
		boolean r = (this.api != null) && (this.getSupportedApiLevel() >= Build.TIMELINE_SUPPORTED_SDK_INT);
		Log.d(TAG, "isSupportedTimeLine: " + r);
		return r;
	}
	
	// Checks whether the weixin support pay
	public boolean isPaySupported() {
		boolean r = this.api != null && (this.getSupportedApiLevel() >= Build.LAUNCH_MINIPROGRAM_SUPPORTED_SDK_INT);
		Log.d(TAG, "isSupportedPay: " + r);
		return r;
	}
	
	public boolean canShare() {
        // Sharing requires both that WeChat is installed and that its API level reaches the
        // timeline threshold.
        boolean bCanShare = this.isWeixinInstalled() && this.isTimelineSupported();
        Log.d(TAG, "isCanShare: " + bCanShare);

        return bCanShare;
    }

    public boolean canLogin() {
        boolean bCanLogin = this.isWeixinInstalled();
        Log.d(TAG, "isCanLogin: " + bCanLogin);

        return bCanLogin;
    }
	
	public boolean isMiniProgramSupported() {
        // Mini program support is decided by the same API-level check as isPaySupported.
        boolean bSupported = this.isPaySupported();
        Log.d(TAG, "isSupportedMiniProgram: " + bSupported);

        return bSupported;
    }
	
	// Message codes: 0 pay, 1 share, 2 login, 3 mini program
	public static class ResultHandler extends Handler {
    	@Override
        public void handleMessage(Message message) {
    		// login results carry the auth code, which is kept out of the log
    		Log.d(TAG, "handleMessage -> " + message.what + " : " + (message.what == 2 ? "<redacted>" : message.obj));
    		
    		// Each case parses obj with Utils.getPropertyMap and converts ret and errCode with
    		// Integer.valueOf before calling DeviceModule.
    		switch (message.what) {
        		case 1:
        			{
                		String str = (String)message.obj;
                		Log.d(TAG, str);
                		
                		Map<String, String> props = Utils.getPropertyMap(str.trim());
                		
                		String transaction = props.get("transaction");
                		int ret = Integer.valueOf(props.get("ret"));
                		int errCode = Integer.valueOf(props.get("errCode"));
                		String errStr = props.get("errStr");
                		
                    	// errCode is passed back to DeviceModule as a string, together with the
                    	// transaction id of the share.
                    	DeviceModule.onShareCall(1, transaction, ret, "" + errCode, errStr);
        			}
        			break;
        		case 0:
        			{
                		String str = (String)message.obj;
                		Log.d(TAG, str);
                		
                		Map<String, String> props = Utils.getPropertyMap(str.trim());
                		
                		int ret = Integer.valueOf(props.get("ret"));
                		int errCode = Integer.valueOf(props.get("errCode"));
                		String errStr = props.get("errStr");
                		
                    	DeviceModule.onPayCall(2, ret, "" + errCode, errStr);
        			}
        			break;
        			
        		case 2:
        			{
                		// Unlike the other cases, the raw string is not logged here, because on
                		// success errStr holds the auth code.
                		String str = (String)message.obj;
                		
                		Map<String, String> props = Utils.getPropertyMap(str.trim());
                		
                		int ret = Integer.valueOf(props.get("ret"));
                		int errCode = Integer.valueOf(props.get("errCode"));
                		String errStr = props.get("errStr");
                		
                    	// errStr carries the auth code on success and the SDK error text
                    	// otherwise.
                    	DeviceModule.onLogin(1, ret, "" + errCode, errStr, "");
        			}
        			break;
        			
        		case 3:
        			{
                		String str = (String)message.obj;
                		Log.d(TAG, str);
                		
                		Map<String, String> props = Utils.getPropertyMap(str.trim());
                		
                		// extraData is the extMsg returned by the mini program, or absent when the
                		// failure message was posted by launchMiniProgram itself.
                		String extraData = props.get("extraData");
                		int ret = Integer.valueOf(props.get("ret"));
                		int errCode = Integer.valueOf(props.get("errCode"));
                		String errStr = props.get("errStr");
                		
                    	DeviceModule.onMiniProgram(extraData, ret, "" + errCode, errStr);
        			}
        			break;
        			
    			default:
    				break;
    		}
        }
    }
}
