package com.norteren.easy;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norteren.ab.Assets;
import com.norteren.ab.easy.EasyActivity;
import com.norteren.builder.ImageWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

/**
 * The example app. It plays the builder's part: the image made with the stub writer, the
 * generated layout (example/res/layout/_gen_activity_hello.xml) and the generated activity
 * class below, all pushed as the debugger pushes them. Then it launches the app in Robolectric
 * and prints the texts its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /** The generated activity class of the component "Hello". */
    public static class Hello extends EasyActivity {
    }

    @Test
    public void run() throws Exception {
        ImageWriter w = new ImageWriter();
        ImageWriter.Obj toolbar = w.object("Toolbar");    // @id/_gen1 in the layout
        ImageWriter.Obj text = w.object("TextView");      // @id/_gen2 in the layout
        text.set("textValue", script(w, "greeting.js"));
        ImageWriter.Obj hello = w.object("Activity").set("name", w.str("Hello")).set("toolbar", toolbar);
        w.app(w.object("App")).feature("Hello", hello).executable(script(w, "start.js"));

        push("app.runtime", w.toBytes());
        push("start.js", "var who = 'world';".getBytes());
        push("greeting.js", "'Hello, ' + who + '!'".getBytes());

        Hello activity = Robolectric.buildActivity(Hello.class).setup().get();
        print(activity.getWindow().getDecorView());
    }

    private static ImageWriter.Obj script(ImageWriter w, String file) {
        return w.object("ScriptFile").set("file", w.object("AssetFile").set("name", w.str(file)));
    }

    private static void push(String path, byte[] data) throws Exception {
        Assets.save(RuntimeEnvironment.getApplication(), new ByteArrayInputStream(data), path);
    }

    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
