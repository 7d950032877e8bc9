/*
 * Sets a notification builder's progress bar from three actions evaluated in the caller's scope.
 */
package com.norteren.app.notification;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;

/**
 * The progress bar of a notification.
 */
public class Progress extends AppObject {
    private Action max;
    private Action progress;
    private Action indeterminate;

    public void updateBuilder(android.app.Notification.Builder builder, Scope scope) {
        // 100, 0 and false are passed to the evaluators as the defaults for the maximum, the
        // progress and the indeterminate flag.
        int theMax = evalToInteger(max, 100, scope);
        int theProgress = evalToInteger(progress, 0, scope);
        boolean theIndeterminate = evalToBoolean(indeterminate, false, scope);
        builder.setProgress(theMax, theProgress, theIndeterminate);
    }
}
