/*
 * Receives a start request as an intent, resets the app's logs and assets, applies any asset files
 * passed as clip data, enables the package's activities and then either launches the main activity
 * or just acknowledges. Each outcome goes back as a broadcast whose action is built from the
 * package name, carrying "OK", "Error" or "NoActivity" in the "value" extra. Asset errors reply
 * without stopping, so one start can produce several replies. A static flag links onCreate to
 * check(): onCreate clears it, and check() sets it once the installer package has been matched, so
 * later checks in the same process return early.
 */
package com.norteren.ab.debug;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.norteren.ab.Assets;
import com.norteren.ab.Console;
import com.norteren.ab.ConsoleImpl;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

// Start activity for the run part of the debugger.
public class DebugStart extends Activity {

    /**
     * Shared between onCreate and check(). Being static, it lasts for the process rather than for
     * one activity instance.
     */
    private static boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on each start so the next check() call repeats the installer lookup.
        done = false;

        // Clearing logs has its own catch, so a failure here is only logged and the start still
        // goes ahead.
        try {
            Logcat.getInstance(this).clear();
            ((ConsoleImpl)Console.getInstance(this)).getLogEntries().clear();
        } catch (Throwable ex) {
            Log.e("DebugStart", "clearing logs", ex);
        }

        try {
            Intent intent = getIntent();
            Log.i("DebugStart", "onCreate, intent="+intent.toString());

            mark();
            // A missing extra counts as a run request; false means set up only and reply OK.
            boolean run = intent.getBooleanExtra("run", true);

			// Runs before the copy below, so any files saved by this start come after the reset.
			Assets.reset(this);
            ClipData cd = intent.getClipData();
            if (cd!=null) {
                copyModifiedAssets(cd);
            }

            // Enabling comes before the launch so the launch intent lookup can find the launcher
            // activity even if it had been disabled.
            enableActivities();

            if (run)
                startMainActivity();
            else {
                Log.i("DebugStart", "run is not requested");
                sendReply("OK");
            }
        } catch (Throwable ex) {
            // If even the error reply fails, the activity is still finished before the exception
            // is rethrown.
            try {
                Log.e("DebugStart", "error", ex);
                sendReply("Error");
            } catch (Throwable e) {
                Log.i("DebugStart", "finishing");
                finish();
                throw e;
            }
        }

        Log.i("DebugStart", "finishing");
        finish();
    }

    /**
     * Each clip item is a content URI whose fragment holds the destination asset path; for
     * example, a fragment of img/a.png is saved under that relative path. A rejected path or a
     * failed copy sends Error and moves on to the next item, so one bad item does not stop the
     * rest.
     */
    private void copyModifiedAssets(ClipData cd) {
        int n = cd.getItemCount();
        for (int i=0; i<n; i++) {
            ClipData.Item item = cd.getItemAt(i);
            Uri uri = item.getUri();
            String path = uri.getFragment();
            if (path != null && !isRelativeAssetPath(path)) {
                Log.e("DebugStart", "invalid asset path: " + path);
                sendReply("Error");
                continue;
            }
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                Assets.save(this, is, path);
            } catch (IOException ex) {
                Log.e("DebugStart", "cannot copy an asset", ex);
                sendReply("Error");
            }
        }

    }

    /**
     * Accepts only relative paths: no leading slash or backslash, no colon, and no .. segment
     * under either separator. For example, img/a.png passes, while img/../x, \tmp\x and C:x are
     * rejected.
     */
    private static boolean isRelativeAssetPath(String path) {
        if (path.startsWith("/") || path.startsWith("\\") || path.indexOf(':') >= 0)
            return false;
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals(".."))
                return false;
        }
        return true;
    }

    // Launch the main activity of this app (identical to what launcher does).
    private void startMainActivity() {
        Log.i("DebugStart", "Starting the main activity.");
        PackageManager pm = getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(getPackageName());
        // A package with no launcher activity yields a null intent, which is reported as
        // NoActivity.
        if (intent == null) {
            Log.i("DebugStart", "Could not get a launch intent, will not start the main activity.");
            sendReply("NoActivity");
        } else {
            try {
                Bundle options = ActivityOptions.makeBasic().toBundle();
                // style 1 is SPLASH_SCREEN_STYLE_ICON, like the launcher uses
                options.putInt("android.activity.splashScreenStyle", 1);
                startActivity(intent, options);
                Log.i("DebugStart", "Started the main activity.");
                sendReply("OK");
            } catch (Throwable ex) {
                sendReply("Error");
                Log.e("DebugStart", "cannot start main activity", ex);
            }
        }
    }

    private void enableActivities() {
        PackageManager pm = getPackageManager();
        PackageInfo packageInfo;
        try {
            // GET_DISABLED_COMPONENTS makes activities that are currently disabled appear in the
            // list too, so the loop below can re-enable them.
            packageInfo = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_DISABLED_COMPONENTS);
        } catch (PackageManager.NameNotFoundException e) {
            // Not finding this app's own package is treated as fatal; the catch in onCreate turns
            // it into an Error reply.
            throw new RuntimeException(e);
        }

        ActivityInfo[] activities = packageInfo.activities;

        Log.i("DebugStart", "activities.length="+activities.length);

        for (ActivityInfo info : activities) {

            ComponentName componentName = new ComponentName(info.packageName, info.name);
            // DONT_KILL_APP keeps this process alive while its own components change state.
            pm.setComponentEnabledSetting(componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    @SuppressWarnings("unused")
    private void mark() {
    }

	/**
	 * The action ends with this package name, so a listener can tell which app answered.
	 */
	private void sendReply(String value) {
		Intent intent = new Intent("reply.to.appbuilder.from."+getPackageName());
		intent.putExtra("value", value);
		sendBroadcast(intent);
	}

    /**
     * Checks who installed this app and caches success in done. The installer package name must
     * equal a fixed value. The installer's first signature is hashed, and its Base64 form is
     * compared with a fixed prefix; a mismatch there only shows a toast. Any exception, such as
     * the installer package not being found, shows a reinstall toast and returns false.
     */
    public static boolean check(Context context) {
        if (done)
            return true;

        try {
            PackageManager pm = context.getPackageManager();
            String pn = pm.getInstallerPackageName(context.getPackageName());
            if (!"com.norteren.appbuilder2".equals(pn)) {
                Toast.makeText(context, "Not installed by App Builder", Toast.LENGTH_LONG).show();
                return false;
            }

            PackageInfo pi = pm.getPackageInfo(pn,
                    PackageManager.GET_SIGNATURES);
            if (pi==null) {
                Toast.makeText(context, "App Builder is not installed", Toast.LENGTH_LONG).show();
                return false;
            }

            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(pi.signatures[0].toByteArray());
            if (!Base64.encodeToString(md.digest(), Base64.DEFAULT).trim().startsWith("SdUgrhbL0owSvdqVtEi5GD8QgP0")) {
                Toast.makeText(context, "App Builder is not found", Toast.LENGTH_LONG).show();
            }
            done = true;
            return true;
        } catch (Throwable ex) {
            Log.e("DebugStart", "error", ex);
            Toast.makeText(context, "Reinstall this app from App Builder", Toast.LENGTH_LONG).show();
            return false;
        }
    }

}
