package com.norteren.ab.easy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norteren.app.Receiver;

/**
 * Base of the generated receiver classes: the Receiver node named like the class runs its
 * onReceive, with the intent in the global scope.
 */
public class EasyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Easy easy = new Easy(context);
        easy.getGlobal().put("intent", intent);
        easy.startApp();
        easy.findFeature(getClass().getSimpleName(), Receiver.class);
    }
}
