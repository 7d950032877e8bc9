/*
 * Runs at process start: it records the application context, reads app.runtime, instantiates the
 * App and calls appSetup on each Receiver among its features. Without a readable image it logs the
 * problem and skips this setup, so the app still starts.
 */
package com.norteren.ab.easy;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.norteren.ab.Assets;
import com.norteren.app.App;
import com.norteren.app.List;
import com.norteren.app.Receiver;

/**
 * The Application of a generated app: at start, the image's receivers that ask for it are
 * registered.
 */
public class EasyApp extends Application {
    private static Context appContext;
    /**
     * One Bundle shared by the whole process, created when the class loads.
     */
    private static final Bundle bundle = new Bundle();

    public static Context getAppContext() {
        return appContext;
    }

    public static Bundle getBundle() {
        return bundle;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        AppRuntime runtime;
        try {
            runtime = new AppRuntime(Assets.read(this, "app.runtime"));
        } catch (Exception ex) {
            Log.i("EasyApp", "No app image: " + ex);
            return;
        }
        // No Easy object exists at process start, so the NodeManager gets null.
        App app = runtime.instantiateApp(new NodeManager(null, runtime));
        if (app.getFeatures() != null)
            app.getFeatures().visitItems(new List.ListItemVisitor() {
                @Override
                public boolean visit(Object item, int index, List list) {
                    if (item instanceof Receiver)
                        ((Receiver) item).appSetup();
                    return false;
                }
            });
    }
}
