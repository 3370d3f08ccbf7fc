/*
 * Receives WeChat SDK callbacks and forwards their results to WeChatShare. onCreate creates the
 * API object and hands it the launching intent. onNewIntent does the same for any later intent.
 * The SDK then calls onReq or onResp on this activity. onResp packs each known response type into
 * a "key=value;" string inside an Android Message and posts it through WeChatShare.postMessage, to
 * the handler that WeChatShare.init creates. Both callbacks finish the activity.
 */
package com.telnenia.greedycat.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.telnenia.wxshare.WeChatShare;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	private static final String TAG = WXEntryActivity.class.getName();
	
	private IWXAPI api = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "WXEntryActivity onCreate");

	    // The API object is created only here, so onNewIntent depends on onCreate having run first
	    // on this instance.
	    if (this.api == null) {
	    	this.api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		    
			try {
	            Intent intent = getIntent();
	            // handleIntent calls back into onReq or onResp on this activity, and those
	            // callbacks close it.
	            this.api.handleIntent(intent, this);
			} catch (Exception e) {
				e.printStackTrace();
		    }		
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	    // Replacing the stored intent makes later getIntent calls return this newer intent rather
	    // than the one that launched the activity.
	    setIntent(intent);
	    this.api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		Log.d(TAG, "onReq, type = " + req.getType() + ", openid = " + req.openId);		
		
		this.finish();
	}

	@Override
	public void onResp(BaseResp resp) {		
		// The ret codes differ by type: pay uses 0 for success, while share and mini program use
		// 1; all three use 2 for failure. Login maps its error codes separately below.
		switch (resp.getType()) {
	    case ConstantsAPI.COMMAND_PAY_BY_WX:
	        {
	        	int ret = (resp.errCode == BaseResp.ErrCode.ERR_OK) ? 0 : 2;
	        	
	        	Message message = Message.obtain();
	        	
	    		message.what = 0; // pay result
	    		// For example, a failed payment with errCode -2 and errStr null is formatted as
	    		// "ret=2;errCode=-2;errStr=null;".
	    		message.obj = String.format("ret=%d;errCode=%d;errStr=%s;", 
	    				ret, resp.errCode, resp.errStr);
	    		
	    		WeChatShare.postMessage(message);
	    		
	        	Log.d(TAG, String.format("微信支付结果：%d", resp.errCode));        	
	        }
	        break;
	        
	    case ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM:
	    	{
        		// The cast relies on this case being reached only for the mini program response
        		// type.
        		String extraData = ((WXLaunchMiniProgram.Resp)resp).extMsg;
        		
        		int ret = (resp.errCode == BaseResp.ErrCode.ERR_OK) ? 1 : 2;

        		Message message = Message.obtain();
        		
        		message.what = 3; // mini program result
        		message.obj = String.format("ret=%d;extraData=%s;errCode=%d;errStr=%s;", 
        				ret, extraData, resp.errCode, resp.errStr);
        		
        		WeChatShare.postMessage(message);
        		
        		Log.d(TAG, "launchMiniProResp extraData: " + extraData);
        	}
	    	break;
	        
	    case ConstantsAPI.COMMAND_SENDAUTH:
	        {
	        	// Starts at 4 so that any errCode not matched below still produces a distinct
	        	// failure value.
	        	int ret = 4;
	        	
	        	if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
	        		ret = 0;
	            } else if (resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
	            	ret = 1;
	            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
	            	ret = 2;
	            } else if (resp.errCode == BaseResp.ErrCode.ERR_UNSUPPORT) {
	            	ret = 3;
	            }
	        	
        		Message message = Message.obtain();
        		
        		message.what = 2; // login result
        		
        		String strMsg = null;
        		
        		// On success the auth code is placed in the errStr slot, because ResultHandler
        		// reads only ret, errCode and errStr; a success message looks like
        		// "ret=0;errCode=0;errStr=<code>;".
        		if (ret == 0) {
        			SendAuth.Resp authResp = (SendAuth.Resp)resp;	            					
					strMsg = String.format("ret=%d;errCode=%d;errStr=%s;", 
    						ret, resp.errCode, authResp.code);
        		} else {
	        		strMsg = String.format("ret=%d;errCode=%d;errStr=%s;", 
	        				ret, resp.errCode, resp.errStr);
        		}
        		
        		message.obj = strMsg;
        		
        		WeChatShare.postMessage(message);
	        	
		        Log.d(TAG, String.format("微信登陆授权结果：%d", resp.errCode));        	
	        }
	        break;
	        
	    case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:	    	
	        {
	    		int ret = (resp.errCode == BaseResp.ErrCode.ERR_OK) ? 1 : 2;
	    		
	    		Message message = Message.obtain();
	    		
	    		message.what = 1; // share result
	    		// The transaction echoes the id set on the share request, so the caller can match
	    		// this result to the request that shareImage returned.
	    		message.obj = String.format("ret=%d;transaction=%s;errCode=%d;errStr=%s;", 
	    				ret, resp.transaction, resp.errCode, resp.errStr);
	    		
	    		WeChatShare.postMessage(message);

	    		Log.d(TAG, "weixin share result :" + ret);
	        }
	        break;
	        
	    // Other response types post nothing, but the activity is still finished below.
	    default:
	        break;
		}
	    
	    Log.d(TAG, String.format("onResp, type=%d, errCode=%d, transaction=%s", 
	    		resp.getType(), resp.errCode, resp.transaction));
	    
		// Without finish the activity would stay open after every callback.
		this.finish();
	}

}
