/*
 * Home-screen widget component that wires widget events to declared actions. setup always
 * registers an update handler under "widget.onUpdate." plus the widget name. It registers the
 * disabled, enabled, deleted and restored handlers under fixed names only when the matching action
 * is declared. Each handler runs its action in a new scope from makeNewScope, binds the event
 * parameters as named variables, and returns null.
 */
package com.norteren.app;

import android.util.Log;
import android.widget.RemoteViews;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.Events;
import com.norteren.ab.easy.Scope;
import com.norteren.app.app.Component;
import com.norteren.app.app_widget.ResizeMode;

public class AppWidget extends Component {
    private StringValue configActivity;
    private LayoutSource layout;
    private Action onUpdate;
    private ResizeMode resizeMode;

    private DimensionSource minWidth;
    private DimensionSource minHeight;
    private DrawableAttributeSource previewImage;

    private DoubleValue updatePeriod;

    private Action onDisabled;
    private Action onEnabled;
    private Action onDeleted;
    private Action onRestored;

    @Override
    public void setup(final Easy easy) {
        super.setup(easy);
        // parameters[0] is bound as "manager" and parameters[1] as "id". The layout is resolved
        // and a RemoteViews built for the app package on every update event, even when onUpdate is
        // absent, and a missing layout raises AppError.
        easy.events.addHandler("widget.onUpdate." + getName(), new Events.Handler() {
            @Override
            public Object onEvent(String eventName, Object... parameters) {
                Object manager = parameters[0];
                Object ids = parameters[1];
                Log.i("AppWidget", "layout=" + layout);
                if(layout == null)
                    throw new AppError("The layout is null", "layout");
                if(debug())
                    debug("layout: " + layout.getAttributeValue());
                int resource = easy.getIntRef(layout.getAttributeValue(), "layout");
                RemoteViews views = new RemoteViews(easy.context.getPackageName(), resource);
                if(onUpdate != null) {
                    Scope scope = makeNewScope();
                    scope.put("manager", manager);
                    scope.put("id", ids);
                    // The RemoteViews is exposed to the script as "views", so the onUpdate action
                    // can fill the inflated layout.
                    scope.put("views", views);
                    easy.execute(onUpdate, scope);
                }
                return null;
            }
        });
        if(onDisabled != null) {
            easy.events.addHandler("widget.onDisabled", new Events.Handler() {
                @Override
                public Object onEvent(String eventName, Object... parameters) {
                    Scope scope = makeNewScope();
                    easy.execute(onDisabled, scope);
                    return null;
                }
            });
        }
        if(onEnabled != null) {
            easy.events.addHandler("widget.onEnabled", new Events.Handler() {
                @Override
                public Object onEvent(String eventName, Object... parameters) {
                    Scope scope = makeNewScope();
                    easy.execute(onEnabled, scope);
                    return null;
                }
            });
        }
        if(onDeleted != null) {
            easy.events.addHandler("widget.onDeleted", new Events.Handler() {
                @Override
                public Object onEvent(String eventName, Object... parameters) {
                    Scope scope = makeNewScope();
                    // The deleted widget ids arrive as parameters[0] and are exposed as "ids".
                    scope.put("ids", parameters[0]);
                    easy.execute(onDeleted, scope);
                    return null;
                }
            });
        }
        if(onRestored != null) {
            easy.events.addHandler("widget.onRestored", new Events.Handler() {
                @Override
                public Object onEvent(String eventName, Object... parameters) {
                    Scope scope = makeNewScope();
                    // parameters[0] and parameters[1] are bound as "oldIds" and "newIds" for the
                    // restore action.
                    scope.put("oldIds", parameters[0]);
                    scope.put("newIds", parameters[1]);
                    easy.execute(onRestored, scope);
                    return null;
                }
            });
        }
    }
}
