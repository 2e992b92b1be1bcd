package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

/**
 * Stand-in for the APICloud engine's module base class (the host program, not served). The engine
 * creates a module over its web view and calls its jsmethod_* methods.
 */
public class UZModule {

    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Context context() {
        return webView.getActivity();
    }

    public Activity activity() {
        return webView.getActivity();
    }

    /**
     * Maps a script path such as "fs://a.png" or "widget://res/a.png" into the app's files folder;
     * a plain file path is kept.
     */
    public String makeRealPath(String path) {
        return path.replaceFirst("^[a-z]+://", activity().getFilesDir() + "/");
    }
}
