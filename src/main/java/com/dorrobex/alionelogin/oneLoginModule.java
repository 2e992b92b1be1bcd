/*
 * Bridges JavaScript calls from a web view to a PhoneNumberAuthHelper. jsmethod_register must run
 * first: it creates the helper and binds it to mTokenListener, and every other jsmethod
 * dereferences that helper. jsmethod_oneKeyLogin asks for a login token, and the answer arrives
 * later on the UI thread through mTokenListener. The listener replies on mModuleContext, which
 * belongs to whichever of register, oneKeyLogin or checkEnvAvailable ran last. Both callbacks
 * leave resCode set, and a successful one also sets the static token; jsmethod_checkEnvAvailable
 * reads that state instead of querying the helper.
 */
package com.dorrobex.alionelogin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;

import com.dorrobex.alionelogin.util.colorToInt;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class oneLoginModule extends UZModule {

	/**
	 * Fully qualified class name, used as the tag for every Log.e call here.
	 */
	public static final String TAG = oneLoginModule.class.getName();

	public oneLoginModule(UZWebView webView) {
		super(webView);
	}

	/**
	 * Null until jsmethod_register assigns it, so calling any other jsmethod first throws a
	 * NullPointerException.
	 */
	PhoneNumberAuthHelper mAlicomAuthHelper = null;
	/**
	 * Static, so one value is shared by every instance of the module. It starts empty, is
	 * overwritten only by a successful token callback and is never cleared by a failure.
	 */
	public static String token = "";
	/**
	 * Code from the most recent token callback, success or failure. It stays null until the first
	 * callback runs.
	 */
	String resCode;

	/**
	 * Only one pending reply target exists: a later jsmethod that sets this field redirects an
	 * outstanding login result to its own caller.
	 */
	UZModuleContext mModuleContext;


	/**
	 * Replies nothing directly to moduleContext; any reply comes later from mTokenListener,
	 * because this context is stored as mModuleContext.
	 */
	public void jsmethod_register(UZModuleContext moduleContext){
		mModuleContext=moduleContext;
		String secretCode = moduleContext.optString("secretCode");

		// The listener must be the one passed here. getLoginToken reports only through it, and it
		// replies on mModuleContext.
		mAlicomAuthHelper =PhoneNumberAuthHelper.getInstance(context(),mTokenListener);
		mAlicomAuthHelper.setAuthSDKInfo(secretCode);
		// The return value is discarded; jsmethod_checkEnvAvailable relies on resCode instead.
		mAlicomAuthHelper.checkEnvAvailable(2);
		// Gives the page a default navigation colour. jsmethod_setAuthUIConfig passes a freshly
		// built config rather than extending this one.
		AuthUIConfig config = new AuthUIConfig.Builder()
				.setNavColor(Color.parseColor("#87CEFA"))
				.create();
		mAlicomAuthHelper.setAuthUIConfig(config);
	}


	/**
	 * Timeout is the optInt value when positive, otherwise 5000: 3000 stays 3000, while 0 or -4
	 * becomes 5000. The result is delivered through mTokenListener on this context.
	 */
	public void jsmethod_oneKeyLogin(UZModuleContext moduleContext) {
		mModuleContext=moduleContext;
		int timeout=moduleContext.optInt("timeout");
		if (timeout>0) {
			mAlicomAuthHelper.getLoginToken(context(), timeout);
		}else {
			mAlicomAuthHelper.getLoginToken(context(), 5000);
		}
	}

	/**
	 * Answers synchronously from stored state. It errors with isCheck false only when resCode
	 * differs from "600024" and token is empty. Before any callback, resCode is null and token is
	 * "", so it errors; once a non-empty token is stored, it succeeds whatever resCode holds.
	 */
	public void jsmethod_checkEnvAvailable(UZModuleContext moduleContext) {
		mModuleContext=moduleContext;
		JSONObject res = new JSONObject();
		Log.e(TAG, "jsmethod_checkEnvAvailable: "+resCode );
		if (!"600024".equals(resCode)&&TextUtils.isEmpty(token)) {
			try {
				res.put("isCheck", false);
				moduleContext.error(res);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			try {
				res.put("isCheck", true);
				moduleContext.success(res);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}


	/**
	 * Builds a whole new config and never replies to moduleContext. Strings apply only when
	 * non-empty, sizes only when above zero and flags mostly only when true; any other value
	 * leaves the builder's own default in place.
	 */
	public void jsmethod_setAuthUIConfig(UZModuleContext moduleContext) {
		AuthUIConfig.Builder configBuilder = new AuthUIConfig.Builder();
		String navColor = moduleContext.optString("navColor","#87CEFA");
		String navText = moduleContext.optString("navText","免密登录");
		String navTextColor = moduleContext.optString("navTextColor","#ffffff");
		int navTextSize = moduleContext.optInt("navTextSize");
		boolean navHidden =moduleContext.optBoolean("navHidden",false);
		int navReturnImgWidth = moduleContext.optInt("navReturnImgWidth");
		int navReturnImgHeight = moduleContext.optInt("navReturnImgHeight");


      	// A caller can pass "" explicitly to skip a setter that would otherwise receive the
      	// default.
      	if (!navColor.equals("")) {
			configBuilder.setNavColor(colorToInt.toNumb(navColor));
		}
		if (!navText.equals("")) {
			configBuilder.setNavText(navText);
		}
		if (!navTextColor.equals("")) {
			configBuilder.setNavTextColor(colorToInt.toNumb(navTextColor));
		}
		if (navTextSize > 0) {
			configBuilder.setNavTextSize(navTextSize);
		}
		if (navReturnImgWidth>0){
			configBuilder.setNavReturnImgWidth(navReturnImgWidth);
		}
		if (navReturnImgHeight>0){
			configBuilder.setNavReturnImgHeight(navReturnImgHeight);
		}
		if (navHidden) {
			configBuilder.setNavHidden(true);
		}
		// Each image path is resolved with makeRealPath, loaded with UZUtility.getLocalImage and
		// wrapped in a BitmapDrawable. The same steps are used for the logo and the login button
		// background.
		String navReturnPath = moduleContext.optString("navReturnImgPath");
		if(!TextUtils.isEmpty(navReturnPath)){
			Bitmap navReturnBitmap=UZUtility.getLocalImage(makeRealPath(navReturnPath));
			BitmapDrawable navDrawable=new BitmapDrawable(navReturnBitmap);
			configBuilder.setNavReturnImgDrawable(navDrawable);
		}
		String statusBarColor = moduleContext.optString("statusBarColor","#FFFFFF");
		boolean lightColor = moduleContext.optBoolean("lightColor",false);
		boolean statusBarHidden = moduleContext.optBoolean("statusBarHidden",false);

		if (!statusBarColor.equals("")) {
			configBuilder.setStatusBarColor(colorToInt.toNumb(statusBarColor));
		}
		if (lightColor) {
			configBuilder.setLightColor(true);
		}
		if (statusBarHidden) {
			configBuilder.setStatusBarHidden(true);
		}
		String sloganTextString = moduleContext.optString("sloganText");
		String sloganTextColorString =  moduleContext.optString("sloganTextColor");
		int sloganTextSize = moduleContext.optInt("sloganTextSize");

		if (!sloganTextString.equals("")) {
			configBuilder.setSloganText(sloganTextString);
		}
		if (!sloganTextColorString.equals("")) {
			configBuilder.setSloganTextColor(colorToInt.toNumb(sloganTextColorString));
		}
		if (sloganTextSize > 0) {
			configBuilder.setSloganTextSize(sloganTextSize);
		}

		// Unlike most options, the logo settings are applied unconditionally, with 90 as the
		// fallback width and height.
		boolean logoHidden = moduleContext.optBoolean("logoHidden",false);
		int logoWidth =moduleContext.optInt("logoWidth",90) ;
		int logoHeight =moduleContext.optInt("logoHeight",90);
		configBuilder.setLogoHidden(logoHidden);
		configBuilder.setLogoWidth(logoWidth);
		configBuilder.setLogoHeight(logoHeight);
		String logoImgPathString = moduleContext.optString("logoImgPath");
		if (!TextUtils.isEmpty(logoImgPathString)) {
			Bitmap logoImgBitmap =UZUtility.getLocalImage(makeRealPath(logoImgPathString));
			BitmapDrawable logoImgDrawable = new BitmapDrawable(logoImgBitmap);
			configBuilder.setLogoImgDrawable(logoImgDrawable);
		}

		String numberColor =moduleContext.optString("numberColor") ;
		int numberSize = moduleContext.optInt("numberSize");
		if (!numberColor.equals("")) {
			configBuilder.setNumberColor(colorToInt.toNumb(numberColor));
		}
		if (numberSize > 0) {
			configBuilder.setNumberSize(numberSize);
		}

		// Always applied, so the button text falls back to the default string when the key is
		// absent.
		String logBtnText = moduleContext.optString("logBtnText","一键登录");
		String logBtnTextColor = moduleContext.optString("logBtnTextColor");
		int logBtnTextSize = moduleContext.optInt("logBtnTextSize");
		int logBtnWidth = moduleContext.optInt("logBtnWidth");
		int logBtnHeight =moduleContext.optInt("logBtnHeight") ;
		String logBtnBackgroundPath =moduleContext.optString("logBtnBackgroundPath");

		configBuilder.setLogBtnText(logBtnText);
		if (!logBtnTextColor.equals("")) {
			configBuilder.setLogBtnTextColor(colorToInt.toNumb(logBtnTextColor));
		}
		if (logBtnTextSize > 0) {
			configBuilder.setLogBtnTextSize(logBtnTextSize);
		}
		if (logBtnWidth > 0) {
			configBuilder.setLogBtnWidth(logBtnWidth);
		}
		if (logBtnHeight > 0) {
			configBuilder.setLogBtnHeight(logBtnHeight);
		}
		if (!TextUtils.isEmpty(logBtnBackgroundPath)) {
			Bitmap logBtnBackgroundBitmap =UZUtility.getLocalImage(makeRealPath(logBtnBackgroundPath));
			BitmapDrawable logBtnBackgroundDrawable = new BitmapDrawable(logBtnBackgroundBitmap);
			configBuilder.setLogBtnBackgroundDrawable(logBtnBackgroundDrawable);
		}

		// Each list that has any entry is read at indexes 0 and 1, so callers must send pairs.
		// Both entries are passed in order to the matching builder call.
		List privacyOne =moduleContext.optArray("privacyOne");
		List privacyTwo =moduleContext.optArray("privacyTwo");
		List privacyColor = moduleContext.optArray("privacyColor");
		int privacyTextSize = moduleContext.optInt("privacyTextSize");
		if (privacyColor != null && privacyColor.size() > 0) {
			configBuilder.setAppPrivacyColor(colorToInt.toNumb(privacyColor.get(0).toString()), colorToInt.toNumb(privacyColor.get(1).toString()));
		}
		if (privacyOne != null && privacyOne.size() > 0) {
			configBuilder.setAppPrivacyOne(privacyOne.get(0).toString(), privacyOne.get(1).toString());
		}
		if (privacyTwo != null && privacyTwo.size() > 0) {
			configBuilder.setAppPrivacyTwo(privacyTwo.get(0).toString(), privacyTwo.get(1).toString());
		}
		if (privacyTextSize>0){
			configBuilder.setPrivacyTextSize(privacyTextSize);
		}

		// Always applied, defaulting to true.
		boolean privacyState = moduleContext.optBoolean("privacyState",true);
		configBuilder.setPrivacyState(privacyState);

		String switchAccText =null;
		// An empty string is kept as it is and then suppresses setSwitchAccText; the fallback text
		// is used only when optString yields null.
		if (moduleContext.optString("switchAccText")!=null){
			switchAccText = moduleContext.optString("switchAccText");
		}else{
			switchAccText = "其他登录方式";
		}
		if (!switchAccText.equals("")) {
			configBuilder.setSwitchAccText(switchAccText);
		}
		// These three flags act on the helper immediately rather than through the builder, so they
		// are applied even before create runs.
		boolean closeReturnBack = moduleContext.optBoolean("closeReturnBack",false);
		if (closeReturnBack){
			mAlicomAuthHelper.closeAuthPageReturnBack(true);
		}
		boolean scapeFullScreen = moduleContext.optBoolean("scapeFullScreen",false);
		if (scapeFullScreen){
			mAlicomAuthHelper.keepAuthPageLandscapeFullSreen(true);
		}
		boolean expandCheckScope = moduleContext.optBoolean("expandCheckScope",false);
		if (expandCheckScope){
			mAlicomAuthHelper.expandAuthPageCheckedScope(true);
		}
		// Default 1; only 0 reaches the builder, so 1, 2 or any other value leaves orientation
		// unset.
		int screenOrientation= moduleContext.optInt("setScreenOrientation",1);
		if (screenOrientation == 0) {
			configBuilder.setScreenOrientation(screenOrientation);
		}
		int dialogWidth = moduleContext.optInt("setDialogWidth");
		if(dialogWidth>0){
			configBuilder.setDialogWidth(dialogWidth);
		}
		int dialogHeight = moduleContext.optInt("setDialogHeight");
		if(dialogHeight>0){
			configBuilder.setDialogHeight(dialogHeight);
		}
		// Offsets are tested with != 0 instead of > 0, so negative shifts are accepted.
		int dialogOffsetX = moduleContext.optInt("setDiaLogoffsetX");
		if(dialogOffsetX!=0){
			configBuilder.setDialogOffsetX(dialogOffsetX);
		}
		int dialogOffsetY = moduleContext.optInt("setDiaLogoffsetY");
		if(dialogOffsetY!=0){
			configBuilder.setDialogOffsetY(dialogOffsetY);
		}
		boolean setDialogBottom = moduleContext.optBoolean("setDialogBottom");
		if(setDialogBottom){
			configBuilder.setDialogBottom(true);
		}

		// The later privacyAlertIsNeedShow call overrides this one. For example, isPrivacyAlert
		// true with privacyAlertIsNeedShow false ends with the later call setting false.
		boolean isPrivacyAlert = moduleContext.optBoolean("isPrivacyAlert");
		if(isPrivacyAlert){
			configBuilder.setPrivacyAlertIsNeedShow(true);
		}
		boolean isPrivacyAutoLogin = moduleContext.optBoolean("isPrivacyAutoLogin");
		if(isPrivacyAutoLogin){
			configBuilder.setPrivacyAlertIsNeedAutoLogin(true);
		}
		boolean isPrivacyMask = moduleContext.optBoolean("isPrivacyMask");
		if(isPrivacyMask){
			configBuilder.setPrivacyAlertMaskIsNeedShow(true);
		}
		// Applied only within 0.3 to 1.0 inclusive: 0.2 is skipped and 0.5 is applied. NaN fails
		// both comparisons and is skipped.
		float privacyAlpha = (float) moduleContext.optDouble("privacyAlpha");
		if(privacyAlpha>=0.3&&privacyAlpha<=1.0){
			configBuilder.setPrivacyAlertMaskAlpha(privacyAlpha);
		}
		float privacyAlertAlpha = (float) moduleContext.optDouble("privacyAlertAlpha");
		if(privacyAlertAlpha>=0.3&&privacyAlertAlpha<=1.0){
			configBuilder.setPrivacyAlertAlpha(privacyAlertAlpha);
		}
		String alertBgColor =moduleContext. optString("alertBgColor");
		if (!alertBgColor.equals("")) {
			configBuilder.setPrivacyAlertBackgroundColor(colorToInt.toNumb(alertBgColor));
		}
		// Needs exactly four entries, each cast to Integer, so the values must arrive as JSON
		// integers; any other count is ignored.
		List privacyRadiusArray = moduleContext.optArray("privacyRadiusArray");
		if(privacyRadiusArray!=null&& privacyRadiusArray.size()==4){
			int[] privacyRadiusArrayInt ={(Integer) privacyRadiusArray.get(0),(Integer) privacyRadiusArray.get(1), (Integer) privacyRadiusArray.get(2), (Integer) privacyRadiusArray.get(3)};
			configBuilder.setPrivacyAlertCornerRadiusArray(privacyRadiusArrayInt);
		}
		int privacyAlertWidth = moduleContext.optInt("privacyAlertWidth");
		if(privacyAlertWidth>0){
			configBuilder.setPrivacyAlertWidth(privacyAlertWidth);
		}
		int privacyAlertHeight = moduleContext.optInt("privacyAlertHeight");
		if(privacyAlertHeight>0){
			configBuilder.setPrivacyAlertHeight(privacyAlertHeight);
		}
		int privacyAlertTextSize = moduleContext.optInt("privacyAlertTextSize");
		if(privacyAlertTextSize>0){
			configBuilder.setPrivacyAlertTitleTextSize(privacyAlertTextSize);
		}
		String privacyAlertTitleColor =moduleContext. optString("privacyAlertTitleColor");
		Log.e(TAG, "jsmethod_setAuthUIConfig: "+privacyAlertTitleColor );
		if (!privacyAlertTitleColor.equals("")) {
			configBuilder.setPrivacyAlertTitleColor(colorToInt.toNumb(privacyAlertTitleColor));
		}
		String alertContentBackgroundColor = moduleContext.optString("alertContentBackgroundColor");
		if (!alertContentBackgroundColor.equals("")) {
			configBuilder.setPrivacyAlertContentBackgroundColor(colorToInt.toNumb(alertContentBackgroundColor));
		}
		// Defaults to isPrivacyAlert and is always applied, so it settles whether the alert shows.
		boolean privacyAlertIsNeedShow = moduleContext.optBoolean("privacyAlertIsNeedShow",isPrivacyAlert);
		configBuilder.setPrivacyAlertIsNeedShow(privacyAlertIsNeedShow);
		// Alert alignment is fixed to centre and is not read from the parameters.
		configBuilder.setPrivacyAlertAlignment(Gravity.CENTER);
		int alertContentTextSize =moduleContext. optInt("alertContentTextSize");
		if(alertContentTextSize>0){
			configBuilder.setPrivacyAlertContentTextSize(alertContentTextSize);
		}
		String alertContentColor = moduleContext.optString("alertContentColor");
		if (!alertContentColor.equals("")) {
			configBuilder.setPrivacyAlertContentColor(colorToInt.toNumb(alertContentColor));
		}
		String alertContentBaseColor = moduleContext.optString("alertContentBaseColor");
		if (!alertContentBaseColor.equals("")) {
			configBuilder.setPrivacyAlertContentBaseColor(colorToInt.toNumb(alertContentBaseColor));
		}
		int alertContentHorizontalMargin =moduleContext. optInt("alertContentHorizontalMargin");
		if(alertContentHorizontalMargin>0){
			configBuilder.setPrivacyAlertContentHorizontalMargin(alertContentHorizontalMargin);
		}
		int alertContentVerticalMargin =moduleContext. optInt("alertContentVerticalMargin");
		if(alertContentVerticalMargin>0){
			configBuilder.setPrivacyAlertContentVerticalMargin(alertContentVerticalMargin);
		}
		// 0 = centered, 1 = left, 2 = right
		int alertContentAlignment = moduleContext.optInt("alertContentAlignment");
         // Any value other than 0, 1 or 2 leaves content alignment unset.
         if(alertContentAlignment==0){
			 configBuilder.setPrivacyAlertContentAlignment(Gravity.CENTER_HORIZONTAL);
		 }else if(alertContentAlignment==1){
			 configBuilder.setPrivacyAlertContentAlignment(Gravity.LEFT);
		 }else if(alertContentAlignment==2){
			 configBuilder.setPrivacyAlertContentAlignment(Gravity.RIGHT);
		 }

		String alertBtnTextColor = moduleContext.optString("alertBtnTextColor");
		if (!alertBtnTextColor.equals("")) {
			configBuilder.setPrivacyAlertBtnTextColor(colorToInt.toNumb(alertBtnTextColor));
		}
		int alertBtnTextSize = moduleContext.optInt("alertBtnTextSize");
		if(alertBtnTextSize>0){
			configBuilder.setPrivacyAlertBtnTextSize(alertBtnTextSize);
		}
		int alertBtnWidth = moduleContext.optInt("alertBtnWidth");
		if(alertBtnWidth>0){
			configBuilder.setPrivacyAlertBtnWidth(alertBtnWidth);
		}
		int alertBtnHeight = moduleContext.optInt("alertBtnHeight");
		if(alertBtnHeight>0){
			// The method name is spelled as the builder declares it.
			configBuilder.setPrivacyAlertBtnHeigth(alertBtnHeight);
		}
		// Defaults to true; only an explicit false reaches the builder.
		boolean isAlertMaskClose = moduleContext.optBoolean("isAlertMaskClose",true);
		if (!isAlertMaskClose){
			configBuilder.setTapPrivacyAlertMaskCloseAlert(false);
		}

		// Installs the new config on the helper registered earlier.
		mAlicomAuthHelper.setAuthUIConfig(configBuilder.create());
	}
	/**
	 * Replies synchronously with the helper's carrier name under the key mobileService.
	 */
	public void jsmethod_getCurrentCarrierName(UZModuleContext moduleContext) {
		JSONObject res = new JSONObject();
		try {
			String carrierName = mAlicomAuthHelper.getCurrentCarrierName();
			res.put("mobileService", carrierName);
			moduleContext.success(res);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Neither this method nor the next replies to moduleContext.
	 */
	public void jsmethod_quitLoginPage(UZModuleContext moduleContext) {
		 mAlicomAuthHelper.quitLoginPage();
	}
	public void jsmethod_closeAuthPageReturnBack(UZModuleContext moduleContext) {
		mAlicomAuthHelper.closeAuthPageReturnBack(true);
	}

	/**
	 * Both callbacks cast context() to Activity and move onto the UI thread, then parse the raw
	 * string with TokenRet.fromJson. Only mModuleContext receives their results.
	 */
	TokenResultListener mTokenListener = new TokenResultListener() {
		@Override
		public void onTokenSuccess(String ret) {
			Log.e(TAG, "获取token成功");

			((Activity)context()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						TokenRet tokenRet = TokenRet.fromJson(ret);
						// For this code the method returns before storing anything, replying or
						// calling quitLoginPage, so the page stays open and the caller is not
						// answered.
						if ("600001".equals(tokenRet.getCode())) {
							return;
						}
						resCode= tokenRet.getCode();
						token=tokenRet.getToken();
						JSONObject resultRes = new JSONObject();
						resultRes.put("code",resCode);
						// When the token is null, the key is left out and the reply carries only
						// code.
						if (token!=null) {
							resultRes.put("token",token);
						}
	   mModuleContext.success(resultRes);
					} catch (Exception e) {
						e.printStackTrace();

					}
					// Sits outside the try block, so the page closes even when parsing or replying
					// threw.
					mAlicomAuthHelper.quitLoginPage();
				}
			});
		}
		@Override
		public void onTokenFailed(String ret) {
			Log.e(TAG, "获取token失败："+ret);
			((Activity)context()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TokenRet tokenRet;
					try {

						tokenRet = TokenRet.fromJson(ret);
						// The old token is left intact, so jsmethod_checkEnvAvailable can still
						// pass after a failure.
						resCode= tokenRet.getCode();
						mAlicomAuthHelper.quitLoginPage();
						JSONObject resultRes = new JSONObject();
						resultRes.put("code",resCode);
						// Failures are sent through success rather than error, so JavaScript must
						// inspect code to tell the two outcomes apart.
						mModuleContext.success(resultRes);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	};

}
