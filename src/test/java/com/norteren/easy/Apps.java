package com.norteren.easy;

import android.content.Context;

import com.norteren.ab.Assets;
import com.norteren.ab.easy.EasyActivity;
import com.norteren.builder.ImageWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Shared test helper: plays the builder's part (an image from the stub writer, pushed as the
 * debugger pushes it) and launches the generated activity "Main" in Robolectric.
 */
public final class Apps {
    /** The generated activity class of the component "Main" (layout _gen_activity_main). */
    public static class Main extends EasyActivity {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void push(String path, byte[] data) throws IOException {
        Assets.save(context(), new ByteArrayInputStream(data), path);
    }

    public static void push(String path, String text) throws IOException {
        push(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /** An App with the activity component of this name and fields (name/value pairs). */
    public static ImageWriter.Obj activity(ImageWriter w, String name, Object... fields) {
        ImageWriter.Obj activity = w.object("Activity").set("name", w.str(name));
        for (int i = 0; i < fields.length; i += 2)
            activity.set((String) fields[i], fields[i + 1]);
        w.app(w.object("App")).feature(name, activity);
        return activity;
    }

    /** Pushes the image and launches the generated activity class. */
    public static <T extends EasyActivity> T launch(ImageWriter w, Class<T> cls) throws IOException {
        push("app.runtime", w.toBytes());
        T activity = Robolectric.buildActivity(cls).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Launches Main whose activity features are the given actions and nodes. */
    public static Main run(ImageWriter w, ImageWriter.Obj... features) throws IOException {
        activity(w, "Main", "features", w.list("activity.Features", features));
        return launch(w, Main.class);
    }

    public static Object fire(Main main, String event, Object... data) {
        return main.getEasy().events.dispatchEvent(event, data);
    }
}
