package com.norteren.app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.norteren.app.IntegerValue;
import com.norteren.app.StringValue;
import com.norteren.app.app.Component;

/**
 * A notification channel, found by its name, which is also the channel id.
 */
public class Channel extends Component {
    private StringValue title;
    private StringValue description;
    private IntegerValue importance;

    /**
     * Creates (or updates) the channel; the user sees the title, or the name without one.
     */
    public void create() {
        String id = getName();
        String shown = title != null ? title.getString() : id;
        int imp = importance != null ? importance.getInteger() : NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(id, shown, imp);
        if (description != null)
            channel.setDescription(description.getString());
        NotificationManager manager =
                (NotificationManager) easy.context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }
}
