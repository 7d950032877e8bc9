package com.norteren.app;

import android.content.Context;
import android.util.Log;

import com.norteren.ab.Console;

/**
 * Attached to a node as its debug field; writes the node's debug lines to the log and the console.
 */
public class Debug extends AppObject {

    public void outArray(AppObject source, String msg, Object[] data) {
        StringBuilder sb = new StringBuilder();
        sb.append(source.getClass().getSimpleName()).append('#').append(source.getNodeId())
                .append(": ").append(msg);
        if (data != null && data.length > 0) {
            sb.append(' ');
            for (int i = 0; i < data.length; i++) {
                if (i > 0) sb.append(", ");
                sb.append(data[i]);
            }
        }
        String line = sb.toString();
        Log.d("Debug", line);
        Context context = easy != null ? easy.context : (source.easy != null ? source.easy.context : null);
        if (context != null)
            Console.getInstance(context).log(line);
    }
}
