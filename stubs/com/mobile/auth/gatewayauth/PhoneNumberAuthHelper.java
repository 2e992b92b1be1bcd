package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the number-auth SDK's helper (a sign-in service, not served here). It answers as
 * the SDK does, from a background thread, with the SDK's published result codes: 600024 for an
 * environment that can log in (here: a non-empty secret was set), 600017 where the secret can't
 * be read, 600001 when the auth page is up, 600000 with a new token, 600002 where the page can't
 * be raised. The auth page is the SDK's own screen and is not drawn: the helper keeps the config
 * and the switches it is given, and whether the page is up.
 */
public class PhoneNumberAuthHelper {

    private static PhoneNumberAuthHelper instance;

    private final Context context;
    private TokenResultListener listener;
    private String secret = "";
    private boolean envAvailable;
    private AuthUIConfig config;
    private final Map<String, Boolean> state = new HashMap<>();

    private PhoneNumberAuthHelper(Context context) {
        this.context = context;
    }

    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper(context.getApplicationContext());
        }
        instance.listener = listener;
        return instance;
    }

    public void setAuthSDKInfo(String secret) {
        this.secret = secret == null ? "" : secret;
    }

    public void checkEnvAvailable(int type) {
        // The type argument is ignored and only the presence of a secret is checked, where the SDK
        // asks the carrier network whether that kind of service can run.
        envAvailable = !TextUtils.isEmpty(secret);
        if (envAvailable) {
            answer(true, "600024", null);
        } else {
            answer(false, "600017", null);
        }
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        this.config = config;
    }

    public void getLoginToken(Context context, int timeout) {
        if (!envAvailable) {
            answer(false, "600002", null);
            return;
        }
        // Context and timeout are ignored, and the token follows at once with no tap, where the
        // SDK waits for the user to press the login button on its page.
        state.put("loginPage", true);
        new Thread(() -> {
            listener.onTokenSuccess(result("600001", null));
            listener.onTokenSuccess(result("600000", UUID.randomUUID().toString()));
        }).start();
    }

    /**
     * The SIM operator that the phone reports.
     */
    public String getCurrentCarrierName() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony.getSimOperatorName();
    }

    public void quitLoginPage() {
        state.put("loginPage", false);
    }

    public void closeAuthPageReturnBack(boolean on) {
        state.put("closeAuthPageReturnBack", on);
    }

    public void keepAuthPageLandscapeFullSreen(boolean on) {
        state.put("keepAuthPageLandscapeFullSreen", on);
    }

    public void expandAuthPageCheckedScope(boolean on) {
        state.put("expandAuthPageCheckedScope", on);
    }

    /**
     * The config last given to setAuthUIConfig.
     */
    public AuthUIConfig getAuthUIConfig() {
        return config;
    }

    /**
     * A switch by its setter's name, or "loginPage": whether the auth page is up.
     */
    public boolean isOn(String name) {
        return Boolean.TRUE.equals(state.get(name));
    }

    private void answer(boolean success, String code, String token) {
        String ret = result(code, token);
        new Thread(() -> {
            if (success) {
                listener.onTokenSuccess(ret);
            } else {
                listener.onTokenFailed(ret);
            }
        }).start();
    }

    private static String result(String code, String token) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("code", code);
            ret.put("token", token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return ret.toString();
    }
}
