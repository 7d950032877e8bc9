/*
 * Runtime state for one Android context. The constructor reads the app.runtime image through
 * Assets, so a pushed copy wins, builds a NodeManager over it and creates a Rhino global scope
 * that exposes this object as easy. startApp then instantiates the App node, and execute runs
 * Action trees against a Scope, using a depth count to handle Return. Every Rhino call is wrapped
 * in an enter and Context.exit pair, and posted work runs on the main thread's Handler.
 */
package com.norteren.ab.easy;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.norteren.ab.Assets;
import com.norteren.app.Action;
import com.norteren.app.App;
import com.norteren.app.CommonNode;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import java.io.IOException;
import java.util.ArrayDeque;

/**
 * The runtime of one app image in one Android context: its nodes, global scope and events.
 */
public class Easy {
    public EasyActivity activity;
    public android.content.Context context;
    public android.content.Context appContext;
    public Resources resources;
    public final Events events = new Events();
    public AppRuntime runtime;
    public App app;
    public Storage storage;
    public Files files = new Files();
    public EasyViewModel viewModel;
    public com.norteren.app.Activity easyActivity;
    public NodeManager nodeManager;

    private final Scope global;
    private final Stack stack = new Stack();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * How many execute calls are currently nested; only the outermost one turns a ReturnException
     * into its result.
     */
    int depth;

    /**
     * Trace of the executions in progress.
     */
    public static class Stack {
        /**
         * Each entry is a three-element array pushed on the front, so pop removes the newest. pop
         * on an empty trace throws NoSuchElementException, so every push needs a matching pop.
         */
        private final ArrayDeque<Object[]> entries = new ArrayDeque<Object[]>();

        public void push(Object a, Object b, Object entry) {
            entries.push(new Object[] {a, b, entry});
        }

        public void pop() {
            entries.pop();
        }
    }

    public Easy(android.content.Context context) {
        this.context = context;
        appContext = context.getApplicationContext();
        resources = context.getResources();
        // activity is set only when the context is an EasyActivity; from a receiver or widget it
        // stays null.
        if (context instanceof EasyActivity)
            activity = (EasyActivity) context;
        storage = new Storage(context);
        try {
            // Here a missing or unreadable image is fatal, whereas EasyApp only logs it and stops.
            runtime = new AppRuntime(Assets.read(context, "app.runtime"));
        } catch (IOException ex) {
            throw new RuntimeException("Cannot read app.runtime", ex);
        }
        nodeManager = new NodeManager(this, runtime);
        // The global scope must be built inside an entered Rhino context. The finally exits even
        // if setup throws, which keeps this thread's context count balanced.
        Context cx = enter();
        try {
            Scope.ScopeObject top = new Scope.ScopeObject();
            cx.initStandardObjects(top);
            global = new Scope(this, top);
        } finally {
            Context.exit();
        }
        // Scripts reach this object through the global name easy.
        global.put("easy", this);
    }

    Context enter() {
        Context cx = Context.enter();
        // Level -1 makes Rhino interpret scripts instead of compiling them to JVM bytecode, which
        // Android cannot load.
        cx.setOptimizationLevel(-1);
        return cx;
    }

    /**
     * Makes the App node; setting it up runs the executable features.
     */
    public App startApp() {
        app = runtime.instantiateApp(nodeManager);
        return app;
    }

    public Scope getGlobal() {
        return global;
    }

    /**
     * A Return anywhere inside ends the outermost execution, whose result is its value.
     */
    public Object execute(Action action, Scope scope) {
        // A null action returns null without touching depth.
        if (action == null)
            return null;
        depth++;
        try {
            return action.execute(scope);
        } catch (ReturnException ex) {
            // A nested execute rethrows, so a Return unwinds through every level up to the
            // outermost, which stores the value with putResult and returns it. For example, a
            // Return thrown at depth 3 passes through depth 2 and is caught at depth 1; the
            // finally lowers depth on every path.
            if (depth > 1)
                throw ex;
            scope.putResult(ex.getValue());
            return ex.getValue();
        } finally {
            depth--;
        }
    }

    public Object execute(LazyField<?> field, Scope scope) {
        // field.get() is cast to Action; a null field gives null.
        return field == null ? null : execute((Action) field.get(), scope);
    }

    public void executeOnMainThread(final Action action, final Scope scope) {
        // The action is always posted, so it runs after the caller returns, even when called from
        // the main thread.
        mainHandler.post(() -> execute(action, scope));
    }

    public void runLater(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Resolves "@type/name", "@+id/name", "pkg:type/name" or a bare name of defType to a
     * resource id; 0 when unknown.
     */
    public int getIntRef(String ref, String defType) {
        if (ref == null)
            return 0;
        // Trace for "@+id/title": stripping "@+" leaves "id/title". There is no colon, so the
        // app's package is kept; the slash splits type id from name title, and getIdentifier looks
        // that up. "android:color/black" uses the package android, and a bare "title" uses defType
        // as its type.
        String s = ref.startsWith("@+") ? ref.substring(2) : ref.startsWith("@") ? ref.substring(1) : ref;
        String pkg = context.getPackageName();
        int colon = s.indexOf(':');
        if (colon >= 0) {
            pkg = s.substring(0, colon);
            s = s.substring(colon + 1);
        }
        String type = defType;
        int slash = s.indexOf('/');
        if (slash >= 0) {
            type = s.substring(0, slash);
            s = s.substring(slash + 1);
        }
        return resources.getIdentifier(s, type, pkg);
    }

    public Object javaToJS(Object value) {
        Context cx = enter();
        try {
            // Conversion needs an entered context on this thread and the global scope as the
            // parent of wrapped objects.
            return Context.javaToJS(value, global.toScriptable());
        } finally {
            Context.exit();
        }
    }

    public Scriptable newArray() {
        return newArray(new Object[0]);
    }

    public Scriptable newArray(Object[] items) {
        Context cx = enter();
        try {
            // Each item is converted to a JS value before the array is built; an empty input gives
            // an empty JS array.
            Object[] values = new Object[items.length];
            for (int i = 0; i < items.length; i++)
                values[i] = Context.javaToJS(items[i], global.toScriptable());
            return cx.newArray(global.toScriptable(), values);
        } finally {
            Context.exit();
        }
    }

    public Stack getStack() {
        return stack;
    }

    public String getRealClassName(CommonNode node) {
        // Gives the node's runtime class, which may be a subclass of the declared type.
        return node.getClass().getName();
    }

    public <T> T findFeature(String name, Class<T> cls) {
        return nodeManager.findFeature(name, cls);
    }
}
