package com.norteren.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;

import com.norteren.ab.easy.Scope;

/**
 * A button of a notification. Its intent is sent as a broadcast, unless it is a PendingIntent
 * already.
 */
public class NotificationAction extends AppObject {
    private Action icon;
    private Action title;
    private Action intent;

    public void addTo(android.app.Notification.Builder builder, Scope scope) {
        String iconRef = evalToResourceReference(icon, null, scope);
        int iconId = iconRef != null ? easy.getIntRef(iconRef, "drawable") : 0;
        Icon theIcon = iconId != 0 ? Icon.createWithResource(easy.context, iconId) : null;
        String titleValue = evalToString(title, "", scope);

        PendingIntent pendingIntent = null;
        Object theIntent = executeIfAction(intent, scope);
        if (theIntent instanceof Intent) {
            // The node id as request code keeps the actions of one notification apart.
            pendingIntent = PendingIntent.getBroadcast(easy.context, getNodeId(), (Intent) theIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else if (theIntent instanceof PendingIntent) {
            pendingIntent = (PendingIntent) theIntent;
        }

        builder.addAction(new android.app.Notification.Action.Builder(theIcon, titleValue, pendingIntent).build());
    }
}
