/*
 * Turns declared nodes into an Android activity. setup first indexes every named feature, then
 * setupFeatures runs each feature that is an Action in list order. Unless the activity is
 * finishing, setupFeatures then resolves the lazy toolbar, navigation, menu and content view,
 * installs a layout if nothing set one, and wires menu events and the toolbar. Flags shared
 * between the setContentView overloads live in a State object kept per native activity, so an
 * earlier call can tell a later one whether the decor layout is already installed.
 */
package com.norteren.app;

import android.util.Log;
import android.view.MenuItem;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.Events;
import com.norteren.ab.easy.InstanceCreator;
import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.MenuEventListener;
import com.norteren.ab.easy.MenuInvalidator;
import com.norteren.ab.easy.Named;
import com.norteren.ab.easy.Scope;
import com.norteren.ab.easy.WeakStateHolder;
import com.norteren.app.activity.Features;
import com.norteren.app.activity.FullScreen;
import com.norteren.app.activity.KeepScreenOn;
import com.norteren.app.activity.Navigation;
import com.norteren.app.activity.ShowWhenLocked;
import com.norteren.app.activity.SplashScreen;

import java.util.HashMap;

public class Activity extends BaseActivity {
    /**
     * Holds one State per native activity; the InstanceCreator supplies a fresh State the first
     * time getState sees an activity.
     */
    private final WeakStateHolder<android.app.Activity, State> stateHolder =
            new WeakStateHolder<android.app.Activity, State>(
            new InstanceCreator() {
                @Override
                public Object createInstance() {
                    return new State();
                }
            }
    );
    private ShowWhenLocked showWhenLocked;
    private KeepScreenOn keepScreenOn;
    private FullScreen fullScreen;
    private LazyField<SplashScreen> splashScreen;
    private LazyField<Toolbar> toolbar;
    private LazyField<Navigation> navigation;
    private Features features;
    /**
     * Filled in setup from features that implement Named with a non-null name; a later feature
     * with the same name replaces the earlier one. Read by both findFeature overloads.
     */
    private final HashMap<String,CommonNode> nameToFeature = new HashMap();
    private LazyField<LayoutSource> contentView;
    private LazyField<MenuSource> menu;
    private LazyField<BooleanValue> translucent;
    private LazyField<BooleanValue> translucentNavigationBar;
    private LazyField<BooleanValue> pauseWebViews;
    private LazyField<BooleanValue> translucentStatusBar;
    private LazyField<BooleanValue> swipeToDismiss;

    @Override
    public void postInit() {
        super.postInit();
    }

    @Override
    public void setup(Easy easy) {
        // easyActivity is assigned before the base setup runs, so it is already set during that
        // call.
        easy.easyActivity = this;
        super.setup(easy);
        // This pass only indexes names; features are executed afterwards in setupFeatures, so a
        // feature action can look up any named feature regardless of its position in the list.
        if (features != null)
            features.visitItems(new List.ListItemVisitor() {
                @Override
                public boolean visit(Object item, int i, List list) {
                    CommonNode obj = (CommonNode) item;
                    if (obj instanceof Named) {
                        String name = ((Named) obj).getName();
                        if (name != null)
                            nameToFeature.put(name, obj);
                    }
                    return false;
                }
            });
        setupFeatures();
    }

    private void setupFeatures() {
        // Fetched before features run because a feature action may call setContentView, which sets
        // contentViewSet; that flag is checked further down.
        final State state = stateHolder.getState(easy.activity);
        final Scope scope = easy.getGlobal();
        if (features != null)
            features.visitItems(new List.ListItemVisitor() {
                @Override
                public boolean visit(Object item, int i, List list) {
                    CommonNode feature = (CommonNode) item;
                    if (feature instanceof Action) {
                        Action action = (Action) feature;
                        // Only Action features are executed, against the global scope; other
                        // features are only reachable through the name index.
                        executeBoxed("Activity.features", action, scope);
                    }
                    return false;
                }
            });
        else
            Log.i("Activity", "No features");
        // When the activity is already finishing, no toolbar, navigation, menu or content view is
        // created.
        if (!easy.activity.isFinishing()) {
            // initialize header and navigation drawer
            if (toolbar != null) toolbar.get();
            if (navigation != null) navigation.get();
            if (menu != null) menu.get();
            // content view may be set by feature of this activity
            if (contentView != null)
                contentView.get();
            // contentViewSet is true only if one of the setContentView overloads already ran;
            // otherwise the layout is resolved by name here.
            if (!state.contentViewSet)
                setContentView(scope);
            // Menu and toolbar wiring happen after the content view is in place.
            if (menu != null) setupMenu();
            if (toolbar != null) setupToolbar();
        }
    }
    private void setupMenu() {
        if(debug())
            debug("Setting up options menu");
        Log.i("Activity", "setupMenu");
        // The invalidator lets the menu listener trigger the native invalidateOptionsMenu; a null
        // listener stops setup with an Error.
        final MenuEventListener listener = menu.get().
                setupMenu(makeNewScope(), new MenuInvalidator() {
                    @Override
                    public void invalidate(android.view.Menu menuNative) {
                        easy.activity.invalidateOptionsMenu();
                    }
                });
        if (listener == null)
            throw new Error("MenuEventListener is null");
        // Each handler receives the native Menu or MenuItem as parameters[0]; the create and
        // prepare handlers always return true, while item selection returns whatever the listener
        // reports.
        easy.events.addHandler("onCreateOptionsMenu", new Events.Handler() {
             @Override
            public Object onEvent(String eventName, Object... parameters) {
                 Log.i("Menu", "onCreateOptionMenu");
                 android.view.Menu menu = (android.view.Menu)parameters[0];
                listener.onCreate(menu);
                return true;
            }
        });
        easy.events.addHandler("onMenuItemSelected", new Events.Handler() {
            @Override
            public Object onEvent(String eventName, Object... parameters) {
                MenuItem item = (MenuItem) parameters[0];
                return listener.onItemSelected(item);
            }
        });
        easy.events.addHandler("onPrepareOptionsMenu", new Events.Handler() {
           @Override
            public Object onEvent(String eventName, Object... parameters) {
               android.view.Menu menuNative = (android.view.Menu)parameters[0];
               listener.onPrepare(menuNative);
               return true;
            }
       });
    }
    private void setupToolbar() {
        if(debug())
            debug("Setting up toolbar");
        Log.i("Activity", "setupToolbar");
        // setting up toolbar
        final Toolbar header = toolbar.get();
        header.setupAsActionBar();
    }
    public void setContentView(final Scope scope) {
        State state = stateHolder.getState(easy.activity);
        LayoutSource layoutSource = contentView != null ? contentView.get() : null;
        // Marked before resolution, so the flag stays true even when the lookup below throws.
        state.contentViewSet = true;
        int id;
        String layout = "@layout/_gen_activity_" + getName().toLowerCase();
        id = easy.getIntRef(layout, "layout");
        if (id <= 0 && layoutSource != null) {
            layout = layoutSource.getAttributeValue();
            id = easy.getIntRef(layout, "layout");
        }
        if (id <= 0)
            throw new CommonNode.AppError("Cannot resolve layout reference: " + layout);
        easy.activity.setContentView(id);
        // Tells the three-argument overload that the decor layout is already installed, so it will
        // not resolve it again.
        state.decorSet = true;
        View.tryToSetupView(easy.activity.findViewById(android.R.id.content),
                easy, scope, true);
    }

    /**
     * Sets the layout that this activity is using.
     * @param contentView the layout.
     * @param scope the scope.
     * @param ignoreDecor if true, the content will be just set as content view,
     *                    a decor view will not be applied.
     */
    public void setContentView(android.view.View contentView,
                                                 Scope scope,
                                                 boolean ignoreDecor) {
        // contentViewSet is marked even for a null view, which stops setupFeatures from installing
        // a layout while leaving the screen unchanged.
        State state = stateHolder.getState(easy.activity);
        state.contentViewSet = true;
        if(contentView == null) return;
        if(ignoreDecor) {
            easy.activity.setContentView(contentView);
            return;
        }
        // Without ignoreDecor the resolved layout is installed first if needed, and the view then
        // replaces all children of the view named "contentHolder", which must be a FrameLayout; if
        // no such view exists, the view replaces the whole content.
        if (!state.decorSet)
            setContentView(scope);
        android.widget.FrameLayout contentHolder = (android.widget.FrameLayout)
                easy.activity.findViewByName("contentHolder");
        if (contentHolder != null) {
            contentHolder.removeAllViews();
            contentHolder.addView(contentView);
        } else {
            Log.i("Activity", "The content holder not found");
            easy.activity.setContentView(contentView);
        }
    }
    /**
     * Returns the feature only when type is null or the feature's class is type or a subclass of
     * it; any other case, including an unknown name, yields null.
     */
    public <T> T findFeature(String name, Class<? extends T> type) {
        Object feature = nameToFeature.get(name);
        if (feature != null && (type == null || type.isAssignableFrom(feature.getClass())))
            return (T) feature;
        return null;
    }
    public CommonNode findFeature(String name) {
        return nameToFeature.get(name);
    }

    public Toolbar getToolbar() {
        return toolbar.get();
    }
    public SplashScreen getSplashScreen() {
        return splashScreen.get();
    }

    /**
     * Per-activity flags: decorSet means the resolved layout was installed, contentViewSet means
     * some content was set by either overload.
     */
    private static class State {
        private boolean decorSet;
        private boolean contentViewSet;
        private boolean contentViewFieldSetup;
    }
}
