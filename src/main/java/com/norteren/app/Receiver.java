/*
 * Describes a broadcast receiver component. On setup, a declared onReceive action is scheduled to
 * run later with a fresh scope. When registerOnStart is true, appSetup instantiates the class
 * named by the package name plus this component's name and registers it at runtime for the intent
 * filter's action. It does this only once per app bundle.
 */
package com.norteren.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.EasyApp;
import com.norteren.ab.easy.Scope;
import com.norteren.app.app.Component;
import com.norteren.app.intent.Filter;

public class Receiver extends Component {
    private BooleanValue exported, registerOnStart;

    private Filter intentFilter;
    private Action onReceive;

    @Override
    public void setup(Easy easy) {
        super.setup(easy);

        if (onReceive != null) {
            easy.runLater(new Runnable() {
                @Override
                public void run() {
                    executeOnReceive(makeNewScope());
                }
            });
        }
    }


    public void executeOnReceive(Scope scope) {
        easy.execute(onReceive, scope);
    }

    public void appSetup() {
        if ((registerOnStart != null) && registerOnStart.getBoolean()) {
            Context appContext = EasyApp.getAppContext();
            String cname = appContext.getPackageName() + "." + getName();
            Bundle bundle = EasyApp.getBundle();
            // The key records that registration already happened, so later appSetup calls with the
            // same bundle return early. It is set before instantiation, so a failure below still
            // leaves it marked.
            String key = cname + ".registered";
            if (bundle.getBoolean(key, false))
                return;

            bundle.putBoolean(key, true);


            Class<? extends BroadcastReceiver> cls;
            try {
                cls = (Class<? extends BroadcastReceiver>) Class.forName(cname);
            } catch (Throwable ex) {
                throw new CommonNode.AppError(ex);
            }

            BroadcastReceiver receiver;
            try {
                receiver = cls.newInstance();
            } catch (Throwable ex) {
                throw new CommonNode.AppError(ex);
            }


            String action = null;

            if (intentFilter != null) {
                action = intentFilter.getAction();
            }

            // Action names are expanded. A name starting with a dot gets the package name as a
            // prefix, so ".PING" in package p.q becomes "p.q.PING". A dotless name starting with
            // "ACTION_" is looked up as an Intent constant, falling back to
            // "android.intent.action." plus the rest, so "ACTION_FOO" becomes
            // "android.intent.action.FOO". Other names are used as written, and with no action
            // nothing is registered.
            if (action != null) {
                int dotIndex = action.indexOf('.');
                if (dotIndex == 0) {
                    action = appContext.getPackageName() + action;
                } else if ((dotIndex < 0) && action.startsWith("ACTION_")) {
                    try {
                        action = (String) android.content.Intent.class.getField(action).get(null);
                    } catch (Throwable ex) {
                        Log.i("Receiver", "Could not get field from Intent: " + ex.toString());

                        action = "android.intent.action." + action.substring(7);
                    }
                }

                IntentFilter filter = new IntentFilter(action);
                // The receiver is registered as exported unless the exported attribute says
                // otherwise.
                boolean exp = true;
                if(exported != null)
                    exp = exported.getBoolean();

                int flag = exp ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED;

                appContext.registerReceiver(receiver, filter, flag);
                Log.i("Receiver", "Receiver " + getName() + " registered for action=" + action);
            }
        }
    }


}
