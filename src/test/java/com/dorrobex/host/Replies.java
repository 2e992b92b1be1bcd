/*
 * Records every callback of one module call as a JSON object, in arrival order, and lets a test
 * run Robolectric's main looper until a given reply has come. await and ret count from 1 and each
 * wait up to ten seconds, returning null instead of failing when the reply is late. webView gives
 * a fresh view on a newly set-up activity for each module under test.
 */
package com.dorrobex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * A call context for tests, as the host makes one: it keeps each reply as {"ret", "err", "delete"}.
 */
public class Replies extends UZModuleContext {

    /**
     * Copy-on-write, so a callback from any thread can append while the test thread reads it;
     * tests also check all.size() directly.
     */
    public final List<JSONObject> all = new CopyOnWriteArrayList<>();

    public Replies(String param) throws JSONException {
        super(new JSONObject(param));
    }

    public static UZWebView webView() {
        return new UZWebView(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Override
    protected void callback(JSONObject ret, JSONObject err, boolean delete) {
        try {
            // In org.json, put with a null value removes the key, so a reply without err has no
            // err key, and ret may be missing too.
            all.add(new JSONObject().put("ret", ret).put("err", err).put("delete", delete));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper until the count-th reply has come, and gives that reply.
     */
    public JSONObject await(int count) throws InterruptedException {
        runUntil(() -> all.size() >= count);
        // On timeout there are fewer replies and null comes back; the count starts at 1, so
        // await(1) is all.get(0).
        return all.size() < count ? null : all.get(count - 1);
    }

    /**
     * Runs the main looper, its clock going with the real one, until done, for at most ten seconds.
     */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        // The condition is tested before each pass, and each pass advances the looper's clock 10
        // ms and sleeps 10 ms, so delayed posts fire at about real time.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // A final idle runs whatever is already due, even after a timeout.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public JSONObject ret(int count) throws InterruptedException {
        JSONObject reply = await(count);
        // null when the reply never came or carried no ret.
        return reply == null ? null : reply.optJSONObject("ret");
    }
}
