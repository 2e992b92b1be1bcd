/*
 * Drives oneLoginModule through its jsmethod_ entry points under Robolectric, one Replies context
 * per call, and reads the outcome from each call's first reply. The helpers register, login and
 * config each build a context, call the module and return what the test needs: the first reply's
 * ret, or the AuthUIConfig the helper now holds. State shared between calls sits in
 * module.mAlicomAuthHelper, which the tests query with isOn and getAuthUIConfig, and in the static
 * oneLoginModule.token. Registration comes first in every test that needs the helper, since
 * config, carrier and page calls all go through it.
 */
package com.dorrobex.alionelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.telephony.TelephonyManager;

import com.dorrobex.alionelogin.util.colorToInt;
import com.dorrobex.host.Replies;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.uzmap.pkg.uzcore.UZWebView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OneLoginModuleTest {

    private UZWebView webView;
    private oneLoginModule module;

    @Before
    public void setUp() {
        webView = Replies.webView();
        module = new oneLoginModule(webView);
    }

    /**
     * Registers with the given secretCode, waits for the first reply and returns its ret object,
     * which carries the result code.
     */
    private JSONObject register(String secret) throws Exception {
        Replies replies = new Replies("{\"secretCode\":\"" + secret + "\"}");
        module.jsmethod_register(replies);
        return replies.ret(1);
    }

    private JSONObject login() throws Exception {
        Replies replies = new Replies("{\"timeout\":3000}");
        module.jsmethod_oneKeyLogin(replies);
        return replies.ret(1);
    }

    /**
     * Sends one option set and returns the AuthUIConfig the helper holds afterwards, so each call
     * shows what that option set alone produced.
     */
    private AuthUIConfig config(String param) throws Exception {
        module.jsmethod_setAuthUIConfig(new Replies(param));
        return module.mAlicomAuthHelper.getAuthUIConfig();
    }

    @Test
    public void registersThenLogsInWithAToken() throws Exception {
        // The code is compared as a string, exactly as the reply carries it.
        assertEquals("600024", register("secret").getString("code"));
        Replies check = new Replies("{}");
        module.jsmethod_checkEnvAvailable(check);
        assertTrue(check.ret(1).getBoolean("isCheck"));

        JSONObject token = login();
        assertEquals("600000", token.getString("code"));
        assertFalse(token.getString("token").isEmpty());
        // A successful login leaves the login page closed, so the helper reports the loginPage
        // flag off.
        assertFalse(module.mAlicomAuthHelper.isOn("loginPage"));
    }

    @Test
    public void anEmptySecretFailsTheCheckAndTheLogin() throws Exception {
        // token is static, so a value left by an earlier test would carry into this one; it is
        // cleared before registering with an empty secret.
        oneLoginModule.token = "";
        assertEquals("600017", register("").getString("code"));
        Replies check = new Replies("{}");
        module.jsmethod_checkEnvAvailable(check);
        // A failed check answers through err rather than ret, so the whole reply is read with
        // await and isCheck is taken from its err object.
        assertFalse(check.await(1).getJSONObject("err").getBoolean("isCheck"));

        JSONObject failed = login();
        assertEquals("600002", failed.getString("code"));
        // A failed login carries no token key at all, not merely an empty one.
        assertFalse(failed.has("token"));
    }

    @Test
    public void putsTheOptionsIntoTheConfig() throws Exception {
        register("secret");
        // Colours come in rgb(), #RRGGBB and rgba() forms; privacyOne, privacyTwo and privacyColor
        // land under appPrivacy keys, and the three boolean options switch helper flags instead of
        // config entries.
        AuthUIConfig config = config("{\"navColor\":\"rgb(255,0,0)\",\"navTextColor\":\"#00FF00\","
                + "\"logBtnTextColor\":\"rgba(255,0,0,0.5)\",\"navText\":\"Go\",\"navTextSize\":18,\"numberSize\":20,"
                + "\"privacyOne\":[\"A\",\"u1\"],\"privacyTwo\":[\"B\",\"u2\"],\"privacyColor\":[\"#111111\",\"#222222\"],"
                + "\"privacyTextSize\":12,\"privacyRadiusArray\":[1,2,3,4],\"setScreenOrientation\":0,"
                + "\"closeReturnBack\":true,\"scapeFullScreen\":true,\"expandCheckScope\":true}");
        // rgb(255,0,0) gets full alpha 0xFF in front of red 0xFF, giving 0xFFFF0000.
        assertEquals(0xFFFF0000, config.get("navColor"));
        assertEquals(0xFF00FF00, config.get("navTextColor"));
        // The rgba alpha of 0.5 scales to 0x80, placed in front of red: 0x80FF0000.
        assertEquals(0x80FF0000, config.get("logBtnTextColor"));
        assertEquals("Go", config.get("navText"));
        assertEquals(18, config.get("navTextSize"));
        assertEquals(20, config.get("numberSize"));
        assertEquals(List.of("A", "u1"), config.get("appPrivacyOne"));
        assertEquals(List.of("B", "u2"), config.get("appPrivacyTwo"));
        assertEquals(List.of(0xFF111111, 0xFF222222), config.get("appPrivacyColor"));
        assertEquals(12, config.get("privacyTextSize"));
        // Only the last corner is read, which shows the list [1,2,3,4] arrived as an int[] in
        // order.
        assertEquals(4, ((int[]) config.get("privacyAlertCornerRadiusArray"))[3]);
        assertEquals(0, config.get("screenOrientation"));
        assertTrue(module.mAlicomAuthHelper.isOn("closeAuthPageReturnBack"));
        assertTrue(module.mAlicomAuthHelper.isOn("keepAuthPageLandscapeFullSreen"));
        assertTrue(module.mAlicomAuthHelper.isOn("expandAuthPageCheckedScope"));

        // A second option set given on its own still reaches the config: isPrivacyAlert maps to
        // privacyAlertIsNeedShow, and privacyAlpha becomes a float mask alpha.
        config = config("{\"isPrivacyAlert\":true,\"privacyAlpha\":0.5}");
        assertEquals(true, config.get("privacyAlertIsNeedShow"));
        assertEquals(0.5f, config.get("privacyAlertMaskAlpha"));
    }

    @Test
    public void leavesEmptyAndZeroValuesToTheDefaults() throws Exception {
        register("secret");
        // An empty colour string or a zero size leaves its key null instead of setting a value,
        // and an option not given at all, such as screenOrientation, stays null as well.
        AuthUIConfig config = config("{\"navColor\":\"\",\"navTextSize\":0,\"numberColor\":\"\"}");
        assertNull(config.get("navColor"));
        assertNull(config.get("navTextSize"));
        assertNull(config.get("numberColor"));
        assertNull(config.get("screenOrientation"));
        // With an empty param the config gets the module's defaults instead: the #87CEFA nav
        // colour, default nav and button texts, a logo width of 90 and privacyState on.
        config = config("{}");
        assertEquals(Color.parseColor("#87CEFA"), config.get("navColor"));
        assertEquals("免密登录", config.get("navText"));
        assertEquals("一键登录", config.get("logBtnText"));
        assertEquals(90, config.get("logoWidth"));
        assertEquals(true, config.get("privacyState"));
    }

    @Test
    public void reachesTheHelperForCarrierAndPage() throws Exception {
        register("secret");
        // The carrier name is read from the TelephonyManager of the web view's activity, so that
        // shadow's SIM operator name is set before the call.
        shadowOf(webView.getActivity().getSystemService(TelephonyManager.class)).setSimOperatorName("CMCC");
        Replies carrier = new Replies("{}");
        module.jsmethod_getCurrentCarrierName(carrier);
        assertEquals("CMCC", carrier.ret(1).getString("mobileService"));

        // The flag is switched off directly first, so the jsmethod call is seen to switch it back
        // on.
        module.mAlicomAuthHelper.closeAuthPageReturnBack(false);
        module.jsmethod_closeAuthPageReturnBack(new Replies("{}"));
        assertTrue(module.mAlicomAuthHelper.isOn("closeAuthPageReturnBack"));
        // oneKeyLogin with an empty param opens the login page, and quitLoginPage closes it again.
        module.jsmethod_oneKeyLogin(new Replies("{}"));
        assertTrue(module.mAlicomAuthHelper.isOn("loginPage"));
        module.jsmethod_quitLoginPage(new Replies("{}"));
        assertFalse(module.mAlicomAuthHelper.isOn("loginPage"));
    }

    @Test
    public void readsTheThreeColourForms() {
        assertEquals(0xFFFF0000, colorToInt.toNumb("rgb(255,0,0)"));
        // Each channel becomes two hex digits: 10, 20 and 30 are 0A, 14 and 1E.
        assertEquals(0xFF0A141E, colorToInt.toNumb("rgb(10,20,30)"));
        assertEquals(0x80FF0000, colorToInt.toNumb("rgba(255,0,0,0.5)"));
        assertEquals(0xFF336699, colorToInt.toNumb("#336699"));
        // A colour name fits none of the three forms and yields 0.
        assertEquals(0, colorToInt.toNumb("blue"));
    }
}
