/*
 * Reads a JSON array of entries and works through them in order. An entry either rewrites the
 * shadow package's meta-data, sets the SIM operator name, or creates the named module reflectively
 * and invokes one of its jsmethod_ calls with a context that prints each reply. Modules are kept
 * by class name, so later entries reach the same instance and see its state. After each call the
 * main looper runs for the entry's wait and then idles, so replies posted by that call print
 * before the next entry starts.
 */
package com.dorrobex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The engine's part, and no more: runs the calls file named by -Dcalls against the modules it
 * names. Each entry is {"module", "method", "param", "wait"}; an entry {"meta": {...}} puts
 * meta-data on the host app's package, as the app's manifest would, and {"simOperatorName": "..."}
 * names the phone's SIM operator. Not run by the normal test run:
 * mvn test -Dtest=HostExample -Dcalls=examples/pomelo.json
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        // The path comes from -Dcalls; without it there is no file to read, and the run fails at
        // once.
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))), "UTF-8"));
        // One activity and web view serve every module, so all modules share its package manager
        // and telephony shadows.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UZWebView webView = new UZWebView(activity);
        Map<String, UZModule> modules = new HashMap<>();
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            if (call.has("meta")) {
                PackageInfo info = shadowOf(activity.getPackageManager())
                        .getInternalMutablePackageInfo(activity.getPackageName());
                // A fresh Bundle replaces any earlier meta-data, so each meta entry sets the whole
                // set rather than adding to it.
                info.applicationInfo.metaData = new Bundle();
                JSONObject meta = call.getJSONObject("meta");
                for (Iterator<String> keys = meta.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Every value goes in through getString, so a number in the file is stored as
                    // its text.
                    info.applicationInfo.metaData.putString(key, meta.getString(key));
                }
                continue;
            }
            if (call.has("simOperatorName")) {
                shadowOf(activity.getSystemService(TelephonyManager.class)).setSimOperatorName(call.getString("simOperatorName"));
                continue;
            }
            String name = call.getString("module");
            if (!modules.containsKey(name)) {
                // The name must be a fully qualified class with a public constructor that takes a
                // UZWebView; it is built only on first use.
                modules.put(name, (UZModule) Class.forName(name).getConstructor(UZWebView.class).newInstance(webView));
            }
            UZModule module = modules.get(name);
            // The label is the simple class name and the method, e.g. pomelo.init_sync for a
            // module named com.dorrobex.mypomelo.pomelo.
            final String label = name.substring(name.lastIndexOf('.') + 1) + "." + call.getString("method");
            UZModuleContext context = new UZModuleContext(call.optJSONObject("param")) {
                @Override
                protected void callback(JSONObject ret, JSONObject err, boolean delete) {
                    // A reply counts as success when err is null; ret is printed either way,
                    // together with the delete flag.
                    System.out.println(label + (err == null ? " success " + ret : " error " + ret + " " + err)
                            + " delete=" + delete);
                }
            };
            System.out.println("> " + label + " " + call.optJSONObject("param"));
            Method method = module.getClass().getMethod("jsmethod_" + call.getString("method"), UZModuleContext.class);
            // Methods that answer directly return a value, which is printed below; the others
            // answer only through the callback.
            Object result = method.invoke(module, context);
            if (result != null) {
                System.out.println(label + " returns " + result);
            }
            // optLong gives 0 when wait is absent, so the loop is skipped; otherwise the looper's
            // clock advances 10 ms for each 10 ms of real sleep.
            for (long end = System.currentTimeMillis() + call.optLong("wait"); System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
