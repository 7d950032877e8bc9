/*
 * Exercises the app's system-facing actions (toasts, broadcasts, file sharing, HTTP requests,
 * notifications, home-screen widgets and broadcast receivers) under Robolectric. Each test builds
 * an app image with ImageWriter, either runs it directly or binds actions to named events, fires
 * those events through Apps, and then inspects Robolectric shadows. Asynchronous scripts report
 * back by appending to JVM system properties through the put helper that js prepends. await reads
 * and clears those properties, so each check sees only values written after the previous read.
 */
package com.norteren.easy;

import static android.appwidget.AppWidgetManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

import com.norteren.ab.easy.EasyApp;
import com.norteren.ab.easy.EasyWidgetProvider;
import com.norteren.builder.ImageWriter;
import com.norteren.builder.ImageWriter.Obj;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Wrapper;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * Its simple name matches the "Clock" AppWidget feature defined in
     * widgetEventsReachTheirActions.
     */
    public static class Clock extends EasyWidgetProvider {
    }

    /**
     * Its simple name matches the "Bare" AppWidget feature, which is given no layout.
     */
    public static class Bare extends EasyWidgetProvider {
    }

    /**
     * Stores the script as an asset named after the code's hash, so identical code maps to the
     * same asset. The asset is prefixed with put(k,v), which appends v to system property k; for
     * example, put('h','a') then put('h','b') leaves "ab". Returns a ScriptFile node that points
     * at the asset.
     */
    private static Obj js(ImageWriter w, String code) throws IOException {
        String name = "s" + code.hashCode() + ".js";
        Apps.push(name, "function put(k,v){var S=java.lang.System;S.setProperty(k,(S.getProperty(k)||'')+v)}" + code);
        return w.object("ScriptFile").set("file", w.object("AssetFile").set("name", w.str(name)));
    }

    private static Obj on(ImageWriter w, String event, Obj action) {
        return w.object("OnEvent").set("eventName", w.str(event)).set("action", action);
    }

    /**
     * Fires the event and requires it to throw an Error, returning that Error's message so the
     * test can compare it.
     */
    private static String fail(Apps.Main m, String event) {
        return assertThrows(Error.class, () -> Apps.fire(m, event)).getMessage();
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds in all, idling the main looper each round
     * so callbacks posted there can run. It returns the value, or null if it never appeared, and
     * clears the property so the next await waits for a fresh write.
     */
    private static String await(String key) throws InterruptedException {
        for (int i = 0; i < 100 && System.getProperty(key) == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return System.clearProperty(key);
    }

    @Test
    public void toastBroadcastAndShareReachTheSystem() throws Exception {
        ImageWriter w = new ImageWriter();
        // These actions are passed straight to Apps.run rather than wrapped in OnEvent, so the
        // assertions expect them to have run by the time it returns.
        Apps.run(w, w.object("ShowToast").set("message", w.str("Hi")).set("displayLonger", w.bool(true)),
                w.object("SendBroadcast").set("intent", js(w, "new Packages.android.content.Intent('a.B')")),
                w.object("ShareAsset").set("file", w.str("docs/a.pdf")).set("provider", w.str("files")));
        assertEquals("Hi", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        ShadowApplication app = shadowOf((Application) Apps.context());
        assertEquals("a.B", app.getBroadcastIntents().get(0).getAction());
        Intent chooser = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The content URI authority is the application package followed by ".files", taken from
        // the provider name; the path is the file path unchanged.
        assertEquals("content://com.norteren.easy.files/docs/a.pdf", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // The MIME type follows the .pdf extension of the shared file.
        assertEquals("application/pdf", send.getType());
    }

    @Test
    public void shortToastNullMessageAndBadInputs() throws Exception {
        ImageWriter w = new ImageWriter();
        // Each action sits behind its own event, so it runs only when fired below and failures can
        // be checked one at a time.
        Apps.Main m = Apps.run(w, on(w, "s", w.object("ShowToast").set("message", w.str("Yo"))),
                on(w, "n", w.object("ShowToast")),
                on(w, "b", w.object("SendBroadcast").set("intent", w.str("x"))),
                on(w, "f", w.object("ShareAsset").set("file", w.str("")).set("provider", w.str("files"))));
        Apps.fire(m, "s");
        Apps.fire(m, "n");
        // The "n" toast has no message, and the count stays at 1, so a missing message shows no
        // toast.
        assertEquals(1, ShadowToast.shownToastCount());
        // Without displayLonger the toast falls back to the short duration.
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        // A plain string where an Intent is expected is rejected, and the message names the actual
        // Java type.
        assertEquals("Invalid type of intent: java.lang.String", fail(m, "b"));
        assertEquals("The file path is null or empty", fail(m, "f"));
    }

    @Test
    public void httpRequestWithAndWithoutViewModel() throws Exception {
        // Port 0 lets the OS pick a free loopback port. The handler echoes the method, the X-A
        // header and the body; it answers /bad with 404 "nope" and delays /slow by 300 ms.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String got = x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("X-A") + " "
                    + new String(x.getRequestBody().readAllBytes());
            boolean bad = x.getRequestURI().getPath().equals("/bad");
            if (x.getRequestURI().getPath().equals("/slow"))
                try { Thread.sleep(300); } catch (InterruptedException e) { }
            byte[] body = (bad ? "nope" : got).getBytes();
            x.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
            x.sendResponseHeaders(bad ? 404 : 200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        int closed;
        // Binding and then closing a socket yields a port with nothing listening, so requests to
        // it get a refused connection.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            ImageWriter w = new ImageWriter();
            // The success callback sees text, responseCode and mimeType, while the failure
            // callback also sees errorMessage; both write into property "h".
            Obj ok = js(w, "put('h', text + ' ' + responseCode + ' ' + mimeType)");
            Obj no = js(w, "put('h', responseCode + ' ' + text + ' ' + errorMessage)");
            // The Ping receiver requests /slow with timeout 1. The successful result expected at
            // 137 shows that this timeout outlasts the 300 ms delay.
            w.feature("Ping", w.object("Receiver").set("name", w.str("Ping")).set("onReceive",
                    w.object("network.HttpRequest").set("url", w.str(url + "/slow")).set("timeout", w.integer(1))
                            .set("onSuccess", ok)));
            Apps.Main m = Apps.run(w, on(w, "ok", w.object("network.HttpRequest").set("url", w.str(url))
                            .set("method", w.str("PUT")).set("data", w.str("body")).set("onSuccess", ok)
                            .set("headers", w.list("List", w.object("KeyValue").set("key", w.str("X-A")).set("value", w.str("v"))))),
                    on(w, "bad", w.object("network.HttpRequest").set("url", w.str(url + "/bad")).set("onFailure", no)),
                    on(w, "off", w.object("network.HttpRequest").set("url", w.str("http://127.0.0.1:" + closed)).set("onFailure", no)));
            Apps.fire(m, "ok");
            // The server sent "text/plain; charset=utf-8", but mimeType drops the charset
            // parameter.
            assertEquals("PUT v body 200 text/plain", await("h"));
            Apps.fire(m, "bad");
            // A 404 is routed to onFailure with the body as text and "HTTP 404" as the error
            // message.
            assertEquals("404 nope HTTP 404", await("h"));
            Apps.fire(m, "off");
            // When no connection is made, responseCode is 0 and text is null; only the start of
            // the system's error text is checked.
            assertTrue(await("h").startsWith("0 null Connection refused"));
            new Ping().onReceive(Apps.context(), new Intent());
            // GET is the default method; the missing X-A header echoes as "null" and the empty
            // body leaves two spaces.
            assertEquals("GET null  200 text/plain", await("h"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void notificationIsBuiltFromItsNode() throws Exception {
        ImageWriter w = new ImageWriter();
        // Declaring a Channel feature is what makes the "news" channel exist at 163; "other" has
        // no feature and is never created (180).
        w.feature("news", w.object("notification.Channel").set("name", w.str("news")));
        Obj intent = js(w, "new Packages.android.content.Intent('a.B')");
        Obj full = w.object("Notification").set("title", w.str("T")).set("text", w.str("X"))
                .set("icon", w.str("@android:drawable/star_on")).set("color", w.integer(0xff0000ff))
                .set("ongoing", w.bool(true)).set("autoCancel", w.bool(true)).set("bigText", w.str("Big"))
                .set("progress", w.object("notification.Progress").set("max", w.integer(10)).set("progress", w.integer(3)))
                .set("actions", w.list("List", w.object("NotificationAction").set("title", w.str("Go")).set("intent", intent)))
                .set("intent", intent).set("contentView", w.str("@layout/_gen_activity_main"))
                .set("onPopulate", js(w, "builder.setSubText('pop')"));
        Obj plain = w.object("Notification");
        // The App icon is the fallback small icon for a Notification that sets none, as the plain
        // case checks at 181.
        w.app(w.object("App").set("icon", w.str("@android:drawable/star_off")))
                .feature("Main", w.object("Activity").set("name", w.str("Main")).set("features", w.list("activity.Features",
                        on(w, "full", js(w, "easy.nodeManager.getNode(" + full.id + ").build('news', easy.getGlobal())")),
                        on(w, "plain", js(w, "easy.nodeManager.getNode(" + plain.id + ").build('other', easy.getGlobal())")))));
        Apps.Main m = Apps.launch(w, Apps.Main.class);
        // fire returns the script's result as a script-engine wrapper, which is unwrapped to the
        // Android Notification.
        android.app.Notification n = (android.app.Notification) ((Wrapper) Apps.fire(m, "full")).unwrap();
        NotificationManager nm = m.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("news"));
        assertEquals("news", n.getChannelId());
        assertEquals("T", n.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("X", n.extras.getString(android.app.Notification.EXTRA_TEXT));
        assertEquals("Big", n.extras.getCharSequence(android.app.Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("pop", n.extras.getCharSequence(android.app.Notification.EXTRA_SUB_TEXT).toString());
        assertEquals(10, n.extras.getInt(android.app.Notification.EXTRA_PROGRESS_MAX));
        assertEquals(3, n.extras.getInt(android.app.Notification.EXTRA_PROGRESS));
        assertEquals(android.R.drawable.star_on, n.getSmallIcon().getResId());
        assertEquals(0xff0000ff, n.color);
        // The mask 0x12 keeps only FLAG_ONGOING_EVENT (0x2) and FLAG_AUTO_CANCEL (0x10), so other
        // flags set by the builder do not affect the check.
        assertEquals(android.app.Notification.FLAG_ONGOING_EVENT | android.app.Notification.FLAG_AUTO_CANCEL, n.flags & 0x12);
        assertEquals("Go", n.actions[0].title);
        // The action's Intent is wrapped in a broadcast PendingIntent.
        assertTrue(shadowOf(n.actions[0].actionIntent).isBroadcast());
        assertEquals("a.B", shadowOf(n.contentIntent).getSavedIntent().getAction());
        assertEquals(R.layout._gen_activity_main, n.contentView.getLayoutId());
        n = (android.app.Notification) ((Wrapper) Apps.fire(m, "plain")).unwrap();
        assertEquals("other", n.getChannelId());
        assertNull(nm.getNotificationChannel("other"));
        assertEquals(android.R.drawable.star_off, n.getSmallIcon().getResId());
    }

    @Test
    public void widgetEventsReachTheirActions() throws Exception {
        ImageWriter w = new ImageWriter();
        // onUpdate receives views, id and manager; onDeleted reads x, which the app executable
        // defines at 192, so the executable's globals are visible to widget scripts.
        w.feature("Clock", w.object("AppWidget").set("name", w.str("Clock")).set("layout", w.str("@layout/_gen_activity_screen"))
                .set("onUpdate", js(w, "views.setTextViewText(easy.getIntRef('_gen1', 'id'), 'u' + id[0]); manager.updateAppWidget(id, views)"))
                .set("onEnabled", js(w, "put('w', 'e')")).set("onDisabled", js(w, "put('w', 'd')"))
                .set("onDeleted", js(w, "put('w', x + ids[0])")).set("onRestored", js(w, "put('w', oldIds[0] + '>' + newIds[0])")));
        w.feature("Bare", w.object("AppWidget").set("name", w.str("Bare")));
        w.app(w.object("App")).executable(js(w, "var x = 'x'"));
        // The image is pushed as the "app.runtime" asset, so the provider and the app load it
        // themselves without going through Apps.run.
        Apps.push("app.runtime", w.toBytes());
        Context c = Apps.context();
        AppWidgetManager manager = AppWidgetManager.getInstance(c);
        // Creating the widget runs onUpdate, which writes "u" plus the widget id into the _gen1
        // text view.
        int id = shadowOf(manager).createWidget(Clock.class, R.layout._gen_activity_screen);
        assertEquals("u" + id, ((TextView) shadowOf(manager).getViewFor(id)).getText().toString());
        Clock clock = new Clock();
        clock.onReceive(c, new Intent(ACTION_APPWIDGET_DISABLED));
        clock.onReceive(c, new Intent(ACTION_APPWIDGET_DELETED).putExtra(EXTRA_APPWIDGET_ID, 4));
        clock.onReceive(c, new Intent(ACTION_APPWIDGET_RESTORED).putExtra(EXTRA_APPWIDGET_OLD_IDS, new int[] {1})
                .putExtra(EXTRA_APPWIDGET_IDS, new int[] {id}));
        // Trace: enabling gives "e", disabling gives "d", deletion of id 4 gives "x"+"4", and
        // restoring gives "1>"+id, so the property reads "edx41>" followed by the id.
        assertEquals("edx41>" + id, System.clearProperty("w"));
        // Bare has no layout, so an update broadcast for it fails.
        assertEquals("The layout is null", assertThrows(Error.class, () -> new Bare().onReceive(c,
                new Intent(ACTION_APPWIDGET_UPDATE).putExtra(EXTRA_APPWIDGET_IDS, new int[] {1}))).getMessage());
    }

    @Test
    public void receiversRegisterOnceAtAppStartAndRunOnBroadcast() throws Exception {
        ImageWriter w = new ImageWriter();
        // The ".PING" action is expanded with the application package (225). The script combines g
        // from the executable, the "v" extra and the icon of a Notification with no icon built on
        // channel "c".
        Obj ping = w.object("Receiver").set("name", w.str("Ping")).set("registerOnStart", w.bool(true))
                .set("intentFilter", w.object("intent.Filter").set("action", w.str(".PING")))
                .set("onReceive", js(w, "put('r', g + intent.getStringExtra('v') + easy.nodeManager.getNode(" + w.object("Notification").id
                        + ").build('c', easy.getGlobal()).getSmallIcon().getResId())"));
        // The action name "ACTION_TIME_TICK" resolves to the Intent constant (227), and exported
        // false selects RECEIVER_NOT_EXPORTED.
        Obj tick = w.object("Receiver").set("name", w.str("Tick")).set("registerOnStart", w.bool(true)).set("exported", w.bool(false))
                .set("intentFilter", w.object("intent.Filter").set("action", w.str("ACTION_TIME_TICK")));
        w.app(w.object("App").set("icon", w.str("@android:drawable/star_off")).set("features", w.list("app.Features", ping, tick)))
                .feature("Ping", ping).feature("Tick", tick).executable(js(w, "var g = 'G'"));
        Apps.push("app.runtime", w.toBytes());
        EasyApp app = (EasyApp) Apps.context();
        // onCreate is called twice, but only two registrations exist at 224, so the second call
        // registers no duplicate receivers.
        app.onCreate();
        app.onCreate();
        java.util.List<ShadowApplication.Wrapper> all = shadowOf(app).getRegisteredReceivers();
        assertEquals(2, all.size());
        assertEquals("com.norteren.easy.PING", all.get(0).intentFilter.getAction(0));
        // Ping sets no exported flag and is registered as RECEIVER_EXPORTED.
        assertEquals(Context.RECEIVER_EXPORTED, all.get(0).flags);
        assertEquals(Intent.ACTION_TIME_TICK, all.get(1).intentFilter.getAction(0));
        assertEquals(Context.RECEIVER_NOT_EXPORTED, all.get(1).flags);
        app.sendBroadcast(new Intent("com.norteren.easy.PING").putExtra("v", "hi"));
        // The icon is star_off because the Notification built inside the receiver falls back to
        // the App icon.
        assertEquals("Ghi" + android.R.drawable.star_off, await("r"));
    }
}
