/*
 * Robolectric tests of app start-up from a pushed image. They cover showing an activity's layout,
 * running executables at start, refusing a corrupted image, and finding features by name and
 * class.
 */
package com.norteren.easy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.widget.TextView;

import com.norteren.ab.easy.EasyActivity;
import com.norteren.app.Activity;
import com.norteren.app.Receiver;
import com.norteren.app.notification.Channel;
import com.norteren.builder.ImageWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RuntimeTest {
    /**
     * Activity class for the component "Screen"; DebugTest launches it too.
     */
    public static class Screen extends EasyActivity {
    }

    @Test
    public void appStartsAndShowsItsScreen() throws Exception {
        ImageWriter w = new ImageWriter();
        w.object("TextView").set("textValue", w.str("Hi there"));
        Apps.activity(w, "Screen");
        Screen screen = Apps.launch(w, Screen.class);
        // The first object written gets the generated view name _gen1.
        assertEquals("Hi there", ((TextView) screen.findViewByName("_gen1")).getText().toString());
    }

    @Test
    public void executableScriptRunsAtStart() throws Exception {
        ImageWriter w = new ImageWriter();
        Apps.push("start.js", "var started = 6 * 7;");
        // An executable runs during start-up, before the test reads its global.
        w.executable(w.object("ScriptFile").set("file", w.object("AssetFile").set("name", w.str("start.js"))));
        Apps.Main main = Apps.run(w);
        assertEquals(42, ((Number) main.getEasy().getGlobal().get("started")).intValue());
    }

    @Test
    public void corruptedImageIsRefused() throws Exception {
        ImageWriter w = new ImageWriter();
        Apps.activity(w, "Main");
        byte[] image = w.toBytes();
        // Flipping one bit must make the start fail with the corruption message instead of loading
        // the damaged image.
        image[20] ^= 1;
        Apps.push("app.runtime", image);
        RuntimeException ex = assertThrows(RuntimeException.class,
                () -> org.robolectric.Robolectric.buildActivity(Apps.Main.class).setup());
        assertEquals("app.runtime is corrupted", ex.getMessage());
    }

    @Test
    public void featuresAreFoundByNameAndClass() throws Exception {
        ImageWriter w = new ImageWriter();
        ImageWriter.Obj channel = w.object("notification.Channel").set("name", w.str("news"));
        Apps.Main main = Apps.run(w, channel);
        Activity activity = main.getEasy().easyActivity;
        // A lookup needs both the name and the class to match, and either mismatch gives null, for
        // app features and activity features alike.
        assertSame(activity, main.getEasy().app.findFeature("Main", Activity.class));
        assertNull(main.getEasy().app.findFeature("Main", Receiver.class));
        assertNull(main.getEasy().app.findFeature("unknown", Activity.class));
        Channel found = activity.findFeature("news", Channel.class);
        assertEquals("news", found.getName());
        assertNull(activity.findFeature("news", Receiver.class));
        assertNull(activity.findFeature("unknown", Channel.class));
    }
}
