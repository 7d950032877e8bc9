/*
 * Builds a platform notification from declared attributes for a given channel. build first creates
 * the channel feature registered under that id, if there is one. It then fills a
 * Notification.Builder with icon, texts, flags, intent, styles, progress, sound and actions, and
 * prepares optional custom layouts as RemoteViews. The builder and the views are placed in the
 * scope before onPopulate runs, so that action can still adjust them before the final build. An
 * optional State is cleaned up first and handed to the remote views.
 */
package com.norteren.app;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.norteren.ab.easy.RemoteRevivable;
import com.norteren.ab.easy.ResourceReferenceProvider;
import com.norteren.ab.easy.Scope;
import com.norteren.ab.easy.State;
import com.norteren.app.notification.Channel;
import com.norteren.app.notification.Progress;

public class Notification extends AppObject {

  public List actions;

  private Action title,

      text,
      icon,
      largeIcon,
      color,
      autoCancel,
      bigText,
      ongoing,
      sound,
      style,
      vibrate;

  private Action contentView, contentViewBig, onPopulate, subText, intent;
  private Action defaultLights, defaultSound, defaultVibrate, showWhen, chronometer, alertOnce;
  private Progress progress;

  /**
   * @param channel id of the notification channel
   * @return the notification
   */
  public android.app.Notification build(String channel, Scope scope) {
    return build(channel, scope, null);
  }

  public android.app.Notification build(String channel, Scope scope, State state) {
    if (state != null) state.cleanUp();

    String iconRef = evalToResourceReference(icon, null, scope);

    // Without an icon of its own, the notification falls back to the application's icon, so a
    // small icon is always set.
    if (iconRef == null) {
      iconRef = evalToResourceReference(easy.app.getAppIcon(), null, scope);
    }

    int iconId = easy.getIntRef(iconRef, "drawable");

    String titleValue = evalToString(title, "", scope);
    String textValue = evalToString(text, "", scope);

    // A registered Channel is created before the builder refers to its id. An id with no
    // registered Channel is passed on unchanged.
    Channel theChannel = easy.findFeature(channel, Channel.class);
    if (theChannel != null) theChannel.create();

    android.app.Notification.Builder builder = new android.app.Notification.Builder(easy.context, channel);
    builder.setSmallIcon(iconId).setContentTitle(titleValue).setContentText(textValue);

    if (color != null) {
      Integer intColor = evalToIntColor(color, null, scope);
      if (intColor != null) builder.setColor(intColor);
    }

    if (subText != null) {
      String theSubText = evalToString(subText, null, scope);
      if (theSubText != null) builder.setSubText(theSubText);
    }

    {
      // Setting default sound, light and vibration

      int dFlags = 0; // default flags
      // Each flag is added only when its attribute is declared and evaluates to true. setDefaults
      // is called even when the value is 0, so with none declared no default sound, light or
      // vibration is requested.
      if (defaultLights != null) {
        if (evalToBoolean(defaultLights, true, scope)) dFlags |= android.app.Notification.DEFAULT_LIGHTS;
      }
      if (defaultSound != null) {
        if (evalToBoolean(defaultSound, true, scope)) dFlags |= android.app.Notification.DEFAULT_SOUND;
      }
      if (defaultVibrate != null) {
        if (evalToBoolean(defaultVibrate, true, scope)) dFlags |= android.app.Notification.DEFAULT_VIBRATE;
      }

      builder.setDefaults(dFlags);
    }

    if (showWhen != null) {
      builder.setShowWhen(evalToBoolean(showWhen, true, scope));
    }

    if (chronometer != null) {
      boolean chronometerValue = evalToBoolean(chronometer, true, scope);
      builder.setUsesChronometer(chronometerValue);
    }

    if (ongoing != null) {
      boolean ongoingValue = evalToBoolean(ongoing, true, scope);
      builder.setOngoing(ongoingValue);
    }

    if (autoCancel != null) {
      boolean autoCancelValue = evalToBoolean(autoCancel, true, scope);
      builder.setAutoCancel(autoCancelValue);
    }

    if (alertOnce != null) {
      Boolean alertOnceValue = evalToBoolean(alertOnce, true, scope);
      builder.setOnlyAlertOnce(alertOnceValue);
    }

    if (intent != null) {
      Object theIntent = executeIfAction(intent, scope);
      // An Intent is wrapped in a PendingIntent that opens an activity in a new task. A
      // PendingIntent result is used as it is, and any other type is ignored.
      if (theIntent instanceof android.content.Intent) {
        ((android.content.Intent) theIntent).setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // From Android 12 (S), a PendingIntent must state its mutability, so FLAG_MUTABLE is added
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          flags |= PendingIntent.FLAG_MUTABLE;
        }
        theIntent =
            PendingIntent.getActivity(
                easy.context, 3009, (android.content.Intent) theIntent, flags);
      }
      if (theIntent instanceof PendingIntent) {
        builder.setContentIntent((PendingIntent) theIntent);
      }
    }

    if (largeIcon != null) {
      Bitmap bitmap = evalToBitmap(largeIcon, scope);
      if (bitmap != null) builder.setLargeIcon(bitmap);
    }

    // bigText sets a BigTextStyle, but a declared style below replaces it, since the builder keeps
    // only the last style set.
    if (bigText != null) {
      String theBigText = evalToString(bigText, null, scope);
      if (theBigText != null)
        builder.setStyle(new android.app.Notification.BigTextStyle().bigText(theBigText));

    }

    if (style != null) {
      Object theStyle = executeIfAction(style, scope);
      if (theStyle instanceof android.app.Notification.Style)
        builder.setStyle((android.app.Notification.Style) theStyle);
      else
        throw new CommonNode.AppError(
            "Wrong type for style: " + typeOf(style), "style");
    }

    if (progress != null) {
      progress.updateBuilder(builder, scope);
    }

    if (sound != null) {
      Object theSound = executeIfAction(sound, scope);
      int resId = 0;
      // The sound may be a raw resource id or a reference resolved as a raw resource. An id of 0
      // or less sets no sound.
      if (theSound instanceof Integer) resId = (int) theSound;
      else if (theSound instanceof ResourceReferenceProvider)
        resId = easy.getIntRef(((ResourceReferenceProvider) theSound).getReference(), "raw");
      if (resId > 0) {
        Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + easy.context.getPackageName() + "/" + resId);
        builder.setSound(uri);
      }
    }

    if (actions != null) {
      int n = actions.size();
      for (int i = 0; i < n; ++i) {
        // Every entry must be a NotificationAction, and each adds itself to the builder.
        NotificationAction action = (NotificationAction) actions.get(i);
        action.addTo(builder, scope);
      }
    }

    // The builder and views are exposed under plain and underscored names. The normal views are
    // stored before the big views are prepared.
    scope.put("builder", builder);
    RemoteViews remote = prepareRemoteViews(scope, contentView, state);
    scope.put("remoteViews", remote);
    scope.put("_remoteViews_", remote);
    if(remote != null)
      builder.setCustomContentView(remote);


    RemoteViews remoteBig = prepareRemoteViews(scope, contentViewBig, state);
    scope.put("remoteViewsBig", remoteBig);
    scope.put("_remoteViewsBig_", remoteBig);
    if (remoteBig != null)
      builder.setCustomBigContentView(remoteBig);

    if (onPopulate != null) {
      executeBoxed("onPopulate", onPopulate, scope);
    }


    // From Android 12, a notification used by a foreground service is shown immediately rather
    // than deferred.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      builder.setForegroundServiceBehavior(android.app.Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }

    return builder.build();
  }

  /**
   * Returns null when no action is declared. A declared action must resolve to an existing layout,
   * otherwise an error is thrown. Actions that are RemoteRevivable then set up the views from the
   * scope and state.
   */
  private RemoteViews prepareRemoteViews(Scope scope, Action action, State state){
    RemoteViews remote = null;
    if (action != null) {
      String ref = evalToResourceReference(action, null, scope);
      if(ref == null) throw new CommonNode.AppError("Wrong type for a remote view: " + typeOf(action));
      if (debug()) debug("contentView: " + ref);

      int intRef = easy.getIntRef(ref, "layout");
      if (intRef == 0) throw new CommonNode.AppError("Layout not found for reference: " + ref);

      remote = new RemoteViews(easy.context.getPackageName(), intRef);

      if(action instanceof RemoteRevivable)
        ((RemoteRevivable)action).setupRemoteView(remote, scope, state);
    }

    return remote;
  }

  private void doPopulate(Scope scope, Action action, android.app.Notification.Builder builder, RemoteViews remote, String boxTag) {
    scope.put("builder", builder);
    scope.put("remoteViews", remote);
    scope.put("_remoteViews_", remote);
    executeBoxed(boxTag , action, scope);
  }

}
