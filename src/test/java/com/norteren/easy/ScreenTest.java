/*
 * Robolectric tests of activity screens and of views built from an image. Each test writes nodes
 * with ImageWriter, launches one of the empty activity classes below, and drives the views.
 * Generated view and resource names follow the writer's object ids (_gen1 for the first object),
 * so the order of the w.object calls decides which view a test finds. Values bound to Variables
 * are changed through set, which idles the main looper so that bound views catch up. Launch
 * failures surface as an Error carrying the runtime's message.
 */
package com.norteren.easy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.norteren.ab.easy.EasyActivity;
import com.norteren.app.Variable;
import com.norteren.builder.ImageWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Each class is a separate component named after the class, with its own generated layout or,
     * for ScrNone, none.
     */
    public static class ScrA extends EasyActivity {}
    public static class ScrNone extends EasyActivity {}
    public static class ScrBar extends EasyActivity {}
    public static class ScrNav extends EasyActivity {}
    public static class ScrText extends EasyActivity {}
    public static class ScrList extends EasyActivity {}
    public static class ScrSeek extends EasyActivity {}

    /** A ScriptFile action whose pushed file holds the code. */
    private static ImageWriter.Obj js(ImageWriter w, String code) throws IOException {
        ImageWriter.Obj script = w.object("ScriptFile");
        // The file is named after the script's object id. A later writer that reuses the id
        // overwrites the file, which works here because each launch comes after its own pushes.
        String file = "s" + script.id + ".js";
        Apps.push(file, code);
        return script.set("file", w.object("AssetFile").set("name", w.str(file)));
    }

    /** A Variable; handler scripts assign to these, as a plain global set there stays in their scope. */
    private static ImageWriter.Obj var(ImageWriter w, String name) {
        return w.object("Variable").set("name", w.str(name));
    }

    private static String get(EasyActivity a, String name) {
        return String.valueOf(a.getEasy().getGlobal().get(name));
    }

    /**
     * Sets the value through the Variable stored under its hidden self name, so its observers
     * fire, and then idles so bound views update.
     */
    private static void set(EasyActivity a, String name, Object value) {
        ((Variable) a.getEasy().getGlobal().get(Variable.hiddenSelfName(name))).setValue(value);
        idle();
    }

    private static void idle() {
        // Runs the main-looper tasks that fall due within one second of fake time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String error(ImageWriter w, Class<? extends EasyActivity> cls) {
        return assertThrows(Error.class, () -> Apps.launch(w, cls)).getMessage();
    }

    private static ImageWriter.Obj features(ImageWriter w, ImageWriter.Obj... items) {
        return w.list("activity.Features", items);
    }

    @Test
    public void activityRunsItsFeaturesThenShowsItsGeneratedLayout() throws Exception {
        ImageWriter w = new ImageWriter();
        // Features run before the content is set, so contentHolder is null during the first
        // script, which gives "anull". Afterwards ScrA shows its generated layout with
        // contentHolder and not the contentView, since text1 is absent.
        Apps.activity(w, "ScrA", "contentView", w.str("@android:layout/simple_list_item_1"), "features",
                features(w, js(w, "t = 'a' + easy.activity.findViewByName('contentHolder')"), js(w, "t += 'b'")));
        ScrA a = Apps.launch(w, ScrA.class);
        assertEquals("anullb", get(a, "t"));
        assertNotNull(a.findViewByName("contentHolder"));
        assertNull(a.findViewById(android.R.id.text1));
    }

    @Test
    public void activityContentBranches() throws Exception {
        ImageWriter w = new ImageWriter();
        Apps.activity(w, "ScrNone", "contentView", w.str("@android:layout/simple_list_item_1"));
        // With no features and no generated layout, the contentView layout is shown.
        assertNotNull(Apps.launch(w, ScrNone.class).findViewById(android.R.id.text1));

        w = new ImageWriter();
        Apps.activity(w, "ScrNone", "contentView", w.str("@layout/nope"));
        // A contentView that cannot be resolved, or no contentView for an activity without a
        // generated layout, fails the launch with the layout name.
        assertEquals("Cannot resolve layout reference: @layout/nope", error(w, ScrNone.class));
        w = new ImageWriter();
        Apps.activity(w, "ScrNone");
        assertEquals("Cannot resolve layout reference: @layout/_gen_activity_scrnone", error(w, ScrNone.class));

        w = new ImageWriter();
        // A feature that finishes the activity leaves no contentHolder behind.
        Apps.activity(w, "ScrA", "features", features(w, js(w, "easy.activity.finish()")));
        ScrA a = Apps.launch(w, ScrA.class);
        assertTrue(a.isFinishing());
        assertNull(a.findViewByName("contentHolder"));

        w = new ImageWriter();
        // A view set by script is placed inside contentHolder as its first child.
        Apps.activity(w, "ScrA", "features", features(w, js(w,
                "easy.easyActivity.setContentView(new Packages.android.widget.TextView(easy.activity), null, false)")));
        a = Apps.launch(w, ScrA.class);
        assertTrue(((FrameLayout) a.findViewByName("contentHolder")).getChildAt(0) instanceof TextView);
    }

    @Test
    public void toolbarIsTheActionBar() throws Exception {
        ImageWriter w = new ImageWriter();
        // The Toolbar becomes the support action bar, so a title set on the action bar lands on
        // it.
        Apps.activity(w, "ScrBar", "toolbar", w.object("Toolbar"));
        ScrBar a = Apps.launch(w, ScrBar.class);
        a.getSupportActionBar().setTitle("T");
        assertEquals("T", ((Toolbar) a.findViewByName("_gen1")).getTitle());
    }

    @Test
    public void optionsMenuFollowsItsValuesAndRunsItsAction() throws Exception {
        ImageWriter w = new ImageWriter();
        // The order of creation gives bar _gen1, menu _gen2 and item _gen3.
        ImageWriter.Obj bar = w.object("Toolbar"), menu = w.object("Menu"), item = w.object("menu.Item");
        menu.set("items", w.list("List", item));
        // checkedValue follows Variable v, and an action of true makes performIdentifierAction
        // report the item as handled.
        item.set("checkedValue", var(w, "v").set("init", w.bool(true))).set("titleValue", w.str("T"))
                .set("action", w.bool(true));
        Apps.activity(w, "ScrBar", "toolbar", bar, "menu", menu);
        ScrBar a = Apps.launch(w, ScrBar.class);
        Menu m = ((Toolbar) a.findViewByName("_gen1")).getMenu();
        assertTrue(m.findItem(R.id._gen3).isChecked());
        assertEquals("T", m.findItem(R.id._gen3).getTitle());
        set(a, "v", false);
        // Changing v after launch updates the menu item that is already built.
        assertFalse(m.findItem(R.id._gen3).isChecked());
        assertTrue(m.performIdentifierAction(R.id._gen3, 0));
    }

    @Test
    public void optionsMenuBranches() throws Exception {
        ImageWriter w = new ImageWriter();
        ImageWriter.Obj bar = w.object("Toolbar"), menu = w.object("Menu");
        ImageWriter.Obj refused = w.object("menu.Item"), hidden = w.object("menu.Item");
        menu.set("items", w.list("List", refused, hidden));
        // An action of false reports the item as unhandled.
        refused.set("action", w.bool(false));
        hidden.set("enabledValue", w.bool(false)).set("visibleValue", w.bool(false));
        // An event whose action is the Menu node returns the menu's generated resource id.
        Apps.activity(w, "ScrBar", "toolbar", bar, "menu", menu, "features",
                features(w, w.object("OnEvent").set("eventName", w.str("m")).set("action", menu)));
        ScrBar a = Apps.launch(w, ScrBar.class);
        Menu m = ((Toolbar) a.findViewByName("_gen1")).getMenu();
        assertFalse(m.performIdentifierAction(R.id._gen3, 0));
        assertFalse(m.findItem(R.id._gen4).isEnabled());
        assertFalse(m.findItem(R.id._gen4).isVisible());
        assertEquals(R.menu._gen2, a.getEasy().events.dispatchEvent("m"));
    }

    @Test
    public void navigationViewMenu() throws Exception {
        ImageWriter w = new ImageWriter();
        ImageWriter.Obj nav = w.object("NavigationView"), menu = w.object("Menu"), item = w.object("menu.Item");
        nav.set("menu", menu);
        menu.set("items", w.list("List", item));
        // A NavigationView's menu item title follows Variable v in the same way.
        item.set("titleValue", var(w, "v").set("init", w.str("T"))).set("action", w.bool(true));
        Apps.activity(w, "ScrNav");
        ScrNav a = Apps.launch(w, ScrNav.class);
        Menu m = ((NavigationView) a.findViewByName("_gen1")).getMenu();
        assertEquals("T", m.findItem(R.id._gen3).getTitle());
        set(a, "v", "U");
        assertEquals("U", m.findItem(R.id._gen3).getTitle());
        assertTrue(m.performIdentifierAction(R.id._gen3, 0));
    }

    @Test
    public void textViewsBindAndReport() throws Exception {
        ImageWriter w = new ImageWriter();
        ImageWriter.Obj text = w.object("TextView"), check = w.object("CheckedTextView");
        // Text and color follow Variables t and c. onTextChange sees the new text, and
        // onEditorAction gets actionId.
        text.set("textValue", var(w, "t").set("init", w.str("a")))
                .set("textColorValue", var(w, "c").set("init", w.integer(0xff00ff00)))
                .set("onTextChange", js(w, "typed = '' + text"))
                .set("onEditorAction", js(w, "actionId < 7 ? actionId == 6 : 'no Boolean'"));
        check.set("onCheckedChange", js(w, "checked = isChecked"));
        // Declared as Variables so that the handlers' assignments can be read from the global
        // scope.
        Apps.activity(w, "ScrText", "features", features(w, var(w, "typed"), var(w, "checked")));
        ScrText a = Apps.launch(w, ScrText.class);
        EditText e = (EditText) a.findViewByName("_gen1");
        assertEquals("a", e.getText().toString());
        assertEquals(0xff00ff00, e.getCurrentTextColor());
        set(a, "t", "b");
        set(a, "c", 0xff0000ff);
        assertEquals("b", e.getText().toString());
        assertEquals(0xff0000ff, e.getCurrentTextColor());
        e.setText("typed");
        assertEquals("typed", get(a, "typed"));
        // actionId 6 returns true and 5 returns false; 7 makes the script return a string, which
        // the listener reports as handled.
        assertTrue(shadowOf(e).getOnEditorActionListener().onEditorAction(e, 6, null));
        assertFalse(shadowOf(e).getOnEditorActionListener().onEditorAction(e, 5, null));
        assertTrue(shadowOf(e).getOnEditorActionListener().onEditorAction(e, 7, null));
        CheckedTextView c = (CheckedTextView) a.findViewByName("_gen2");
        // The click leaves the view checked, and the handler receives isChecked as true.
        c.performClick();
        assertTrue(c.isChecked());
        assertEquals("true", get(a, "checked"));
    }

    @Test
    public void listAndSpinnerShowTheirItems() throws Exception {
        ImageWriter w = new ImageWriter();
        ImageWriter.Obj list = w.object("ListView"), spin = w.object("Spinner");
        ImageWriter.Obj items = w.list("List", w.str("a"), w.str("b"));
        // Both adapters share one item list, and onItemClick gets item and pos, so clicking row 1
        // gives "b" + 1.
        list.set("adapter", w.object("list_view.Adapter").set("items", items))
                .set("onItemClick", js(w, "t = item + pos"));
        spin.set("adapter", w.object("spinner.Adapter").set("items", items)).set("onItemSelected", js(w, "s = item"));
        Apps.activity(w, "ScrList", "features", features(w, var(w, "t"), var(w, "s")));
        ScrList a = Apps.launch(w, ScrList.class);
        ListView l = (ListView) a.findViewByName("_gen1");
        assertEquals("b", ((TextView) l.getChildAt(1)).getText().toString());
        shadowOf(l).performItemClick(1);
        assertEquals("b1", get(a, "t"));
        ((Spinner) a.findViewByName("_gen2")).setSelection(1);
        idle();
        assertEquals("b", get(a, "s"));
    }

    /**
     * Builds a ListView with one string field and returns the launch error.
     */
    private static String listError(String field, String value) {
        ImageWriter w = new ImageWriter();
        w.object("ListView").set(field, w.str(value));
        Apps.activity(w, "ScrList");
        return error(w, ScrList.class);
    }

    @Test
    public void listViewEmptyViewAndErrors() throws Exception {
        ImageWriter w = new ImageWriter();
        // The emptyView id resolves to a view in the layout, and an adapter without items is
        // accepted.
        w.object("ListView").set("emptyView", w.str("@id/empty")).set("adapter", w.object("list_view.Adapter"));
        Apps.activity(w, "ScrList");
        ScrList a = Apps.launch(w, ScrList.class);
        assertSame(a.findViewByName("empty"), ((ListView) a.findViewByName("_gen1")).getEmptyView());
        // An unknown id fails when it is resolved; contentHolder resolves but is not accepted as
        // the empty view, and a plain string is no adapter.
        assertEquals("The emptyView id not found: @id/nope", listError("emptyView", "@id/nope"));
        assertEquals("The emptyView not found for id=" + R.id.contentHolder + " (@id/contentHolder)",
                listError("emptyView", "@id/contentHolder"));
        assertEquals("Unexpected type of adapter: java.lang.String", listError("adapter", "x"));
    }

    @Test
    public void seekProgressAndVideo() throws Exception {
        ImageWriter w = new ImageWriter();
        ImageWriter.Obj seek = w.object("SeekBar"), progress = w.object("ProgressBar"), video = w.object("VideoView");
        // The handlers append to t: "[" on touch start, progress and fromUser on each change, and
        // "]" on stop. JavaScript joins the array with a comma.
        seek.set("onStartTrackingTouch", js(w, "t = '['")).set("onChange", js(w, "t += [progress, fromUser]"))
                .set("onStopTrackingTouch", js(w, "t += ']'"));
        progress.set("progressValue", var(w, "p").set("init", w.integer(30)));
        // controls true attaches a media controller, which is checked through its private field,
        // and onPrepared receives the view.
        video.set("controls", w.bool(true)).set("onPrepared", js(w, "prepared = view.getId()"));
        Apps.activity(w, "ScrSeek", "features", features(w, var(w, "t"), var(w, "prepared")));
        ScrSeek a = Apps.launch(w, ScrSeek.class);
        SeekBar s = (SeekBar) a.findViewByName("_gen1");
        long t = SystemClock.uptimeMillis();
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, s.getWidth() / 2f, 5, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, s.getWidth() / 2f, 5, 0));
        int dragged = s.getProgress();
        assertTrue(dragged > 0);
        assertEquals("[" + dragged + ",true]", get(a, "t"));
        // A change made in code runs only onChange, with fromUser false, outside the brackets.
        s.setProgress(3);
        assertEquals("[" + dragged + ",true]3,false", get(a, "t"));
        ProgressBar p = (ProgressBar) a.findViewByName("_gen2");
        assertEquals(30, p.getProgress());
        set(a, "p", 70);
        // Setting p moves the bound progress.
        assertEquals(70, p.getProgress());
        VideoView v = (VideoView) a.findViewByName("_gen3");
        shadowOf(v).getOnPreparedListener().onPrepared(new MediaPlayer());
        // prepared holds the view's id, a number, so it reads back as the string of R.id._gen3.
        assertEquals(String.valueOf(R.id._gen3), get(a, "prepared"));
        assertNotNull(ReflectionHelpers.getField(v, "mMediaController"));
    }

    @Test
    public void videoControlsMustBeBoolean() throws Exception {
        ImageWriter w = new ImageWriter();
        ImageWriter.Obj controls = w.str("x");
        w.bool(true); // ids 1 and 2, the layout's SeekBar and ProgressBar, are no views here
        w.object("VideoView").set("controls", controls);
        Apps.activity(w, "ScrSeek");
        // The launch succeeds, because controls is evaluated only when the video is prepared, and
        // that is where the non-boolean value fails.
        VideoView v = (VideoView) Apps.launch(w, ScrSeek.class).findViewByName("_gen3");
        assertEquals("The field 'controls' evaluated to a non-boolean value",
                assertThrows(Error.class, () -> shadowOf(v).getOnPreparedListener().onPrepared(null)).getMessage());
    }
}
