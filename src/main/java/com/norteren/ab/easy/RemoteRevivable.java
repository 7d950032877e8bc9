/*
 * Sets up a RemoteViews for a node, given a scope and a state.
 */
package com.norteren.ab.easy;

import android.widget.RemoteViews;

public interface RemoteRevivable {
    void setupRemoteView(RemoteViews remoteViews, Scope scope, State state);
}
