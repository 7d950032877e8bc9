/*
 * Robolectric tests for the debug start path and for the logs. The start helper acts as the
 * builder does: it sends DebugStart an intent whose ClipData lists content URIs, each carrying its
 * target asset path in the fragment, and it collects the reply broadcasts. The tests cover
 * clearing old logs, saving assets and refusing bad paths, starting the launcher activity, the
 * installer check, debug output reaching the console, and SqliteLog with its filtered views and
 * observers.
 */
package com.norteren.easy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.norteren.ab.Assets;
import com.norteren.ab.Console;
import com.norteren.ab.ConsoleImpl;
import com.norteren.ab.debug.DebugStart;
import com.norteren.ab.debug.LogEntries;
import com.norteren.ab.debug.Logcat;
import com.norteren.ab.debug.SqliteLog;
import com.norteren.builder.ImageWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DebugTest {
    private final Application cx = RuntimeEnvironment.getApplication();
    private final ComponentName main = new ComponentName(cx, Apps.Main.class);

    /** Starts DebugStart as the builder does; files are path/content pairs. */
    private List<String> start(boolean run, Object... files) {
        // The run extra decides whether DebugStart starts the app after it saves the files.
        Intent intent = new Intent(cx, DebugStart.class).putExtra("run", run);
        for (int i = 0; i < files.length; i += 2) {
            // The index i keeps each URI distinct, and the fragment holds the encoded path that
            // the file is saved under.
            Uri uri = Uri.parse("content://builder/" + i + "#" + Uri.encode((String) files[i]));
            Object data = files[i + 1];
            // The shadow resolver serves these bytes for the URI; values that are not byte arrays
            // are sent as the bytes of toString().
            shadowOf(cx.getContentResolver()).registerInputStream(uri,
                    new ByteArrayInputStream(data instanceof byte[] ? (byte[]) data : data.toString().getBytes()));
            ClipData.Item item = new ClipData.Item(uri);
            // The first item creates the ClipData and later items are appended to it.
            if (intent.getClipData() == null)
                intent.setClipData(new ClipData("assets", new String[] {"*/*"}, item));
            else
                intent.getClipData().addItem(item);
        }
        // Only create() is driven, so the replies are those broadcast by then.
        Robolectric.buildActivity(DebugStart.class, intent).create();
        List<String> replies = new ArrayList<>();
        // Every broadcast since the test began is scanned, so a second start in the same test must
        // clear them first.
        for (Intent sent : shadowOf(cx).getBroadcastIntents())
            if (sent.getAction().equals("reply.to.appbuilder.from." + cx.getPackageName()))
                replies.add(sent.getStringExtra("value"));
        return replies;
    }

    /**
     * Registers Main as a launcher activity; without one, DebugStart replies NoActivity.
     */
    private void addLauncher() {
        shadowOf(cx.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(cx.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private static SqliteLog console() {
        return ((ConsoleImpl) Console.getInstance(Apps.context())).getLogEntries();
    }

    @Test
    public void debugStartClearsLogsSavesAssetsAndStartsTheApp() throws Exception {
        // Entries written before the start must be gone afterwards.
        console().addItem("old");
        Logcat.getInstance(cx).log("old");
        ComponentName debugStart = new ComponentName(cx, DebugStart.class);
        // Disabled beforehand, so the later assertion shows that the start enables it again.
        cx.getPackageManager().setComponentEnabledSetting(debugStart, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        addLauncher();
        ImageWriter w = new ImageWriter();
        w.executable(w.object("ScriptFile").set("file", w.object("AssetFile").set("name", w.str("js/start.js"))));
        Apps.activity(w, "Main");
        assertEquals(List.of("OK"), start(true, "app.runtime", w.toBytes(), "js/start.js", "var started = 42;"));
        assertEquals(0, console().getCount());
        assertEquals(0, Logcat.getInstance(cx).getLogEntries().getCount());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, cx.getPackageManager().getComponentEnabledSetting(debugStart));
        Intent next = shadowOf(cx).getNextStartedActivity();
        assertEquals(main, next.getComponent());
        // Launching Main with the started intent runs the pushed start.js from the saved assets.
        Apps.Main app = Robolectric.buildActivity(Apps.Main.class, next).setup().get();
        assertEquals(42, ((Number) app.getEasy().getGlobal().get("started")).intValue());
    }

    @Test
    public void badPathsAreRefusedAndRunFalseOnlyReplies() throws Exception {
        addLauncher();
        // Each refused path (absolute, drive-prefixed, climbing with ../ or ..\, or empty) gets
        // one Error, and then the whole start answers OK once. With run false, nothing is
        // launched.
        assertEquals(List.of("Error", "Error", "Error", "Error", "Error", "OK"), start(false,
                "ok.js", "1", "/abs.js", "2", "C:x.js", "3", "../b.js", "4", "..\\c.js", "5", "", "6"));
        assertNull(shadowOf(cx).getNextStartedActivity());
        assertEquals("1", new String(Assets.read(cx, "ok.js")));
        // The traversal targets were not written into the files directory.
        assertFalse(new File(cx.getFilesDir(), "b.js").exists());
        assertFalse(new File(cx.getFilesDir(), "c.js").exists());
        // Clears the earlier replies so that the next start's replies are read alone.
        shadowOf(cx).clearBroadcastIntents();
        // a new start drops the copies pushed before
        assertEquals(List.of("OK"), start(false));
        assertThrows(IOException.class, () -> Assets.read(cx, "ok.js"));
    }

    @Test
    public void noLauncherActivityRepliesNoActivity() {
        // Without a launcher activity, the reply is NoActivity and no activity is started.
        assertEquals(List.of("NoActivity"), start(true));
        assertNull(shadowOf(cx).getNextStartedActivity());
    }

    @Test
    public void checkRefusesAppsTheBuilderDidNotInstall() {
        // With the default installer, check refuses and shows a toast, and an installer set to
        // another package is refused the same way.
        assertFalse(DebugStart.check(cx));
        assertEquals("Not installed by App Builder", ShadowToast.getTextOfLatestToast());
        cx.getPackageManager().setInstallerPackageName(cx.getPackageName(), "com.other.store");
        ShadowToast.reset();
        assertFalse(DebugStart.check(cx));
        assertEquals("Not installed by App Builder", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void debugOutputLandsInTheConsole() throws Exception {
        ImageWriter w = new ImageWriter();
        // A Debug object on a view logs each field evaluation, and the latest console entry names
        // the view by type and id.
        w.object("TextView").set("textValue", w.str("Hi")).set("debug", w.object("Debug"));
        Apps.activity(w, "Screen");
        Apps.launch(w, RuntimeTest.Screen.class);
        SqliteLog log = console();
        assertEquals("TextView#1: textValue evaluated to 'Hi'", log.getItem(log.getCount() - 1));
    }

    @Test
    public void logsAddCountFilterAndClear() {
        // filter("a") gives a live view of the entries containing "a": of a, b and ba, it holds a
        // and ba.
        SqliteLog log = new SqliteLog(cx, "test");
        LogEntries view = log.filter("a");
        List<String> heard = new ArrayList<>();
        // The observer hears each addition as index plus item, and then one clear.
        log.registerObserver(new LogEntries.Observer() {
            public void onReady() {}
            public void onItemAdded(int index, String item) { heard.add(index + item); }
            public void onCleared() { heard.add("cleared"); }
        });
        log.addItem("a");
        log.addItem("b");
        log.addItem("ba");
        assertEquals(3, log.getCount());
        assertEquals("b", log.getItem(1));
        assertNull(log.getItem(3));
        assertEquals(2, view.getCount());
        assertEquals("ba", view.getItem(1));
        // A second instance with the same name sees the three stored rows.
        SqliteLog reopened = new SqliteLog(cx, "test");
        assertEquals(3, reopened.getCount());
        reopened.close();
        // Clearing through the view empties the underlying log too, and later matching additions
        // show up in the view.
        view.clear();
        assertEquals(List.of("0a", "1b", "2ba", "cleared"), heard);
        assertEquals(0, log.getCount());
        assertEquals(0, view.getCount());
        log.addItem("ca");
        assertEquals("ca", view.getItem(0));
        view.close();
        log.close();

        // Console and Logcat each write to their own SqliteLog.
        Console.getInstance(cx).log("to console");
        Logcat.getInstance(cx).log("to logcat");
        assertEquals("to console", console().getItem(console().getCount() - 1));
        SqliteLog logcat = Logcat.getInstance(cx).getLogEntries();
        assertEquals("to logcat", logcat.getItem(logcat.getCount() - 1));
    }
}
