/*
 * Base for generated widget classes. Each callback builds a fresh Easy on the given context,
 * starts the App, looks up the AppWidget feature named after the subclass and then dispatches a
 * widget event with the callback's arguments. Only onUpdate adds the class name to the event name,
 * e.g. widget.onUpdate.MyWidget for a subclass MyWidget.
 */
package com.norteren.ab.easy;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.norteren.app.AppWidget;

/**
 * Base of the generated widget classes: events go to the AppWidget node named like the class.
 */
public class EasyWidgetProvider extends AppWidgetProvider {
    private Easy start(Context context) {
        Easy easy = new Easy(context);
        easy.startApp();
        // The found node is not kept; events are dispatched through the returned Easy.
        easy.findFeature(getClass().getSimpleName(), AppWidget.class);
        return easy;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        start(context).events.dispatchEvent("widget.onUpdate." + getClass().getSimpleName(), manager, ids);
    }

    @Override
    public void onEnabled(Context context) {
        start(context).events.dispatchEvent("widget.onEnabled");
    }

    @Override
    public void onDisabled(Context context) {
        start(context).events.dispatchEvent("widget.onDisabled");
    }

    @Override
    public void onDeleted(Context context, int[] ids) {
        start(context).events.dispatchEvent("widget.onDeleted", ids);
    }

    @Override
    public void onRestored(Context context, int[] oldIds, int[] newIds) {
        start(context).events.dispatchEvent("widget.onRestored", oldIds, newIds);
    }
}
