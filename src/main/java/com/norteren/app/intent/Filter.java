package com.norteren.app.intent;

import com.norteren.app.AppObject;
import com.norteren.app.StringValue;

/**
 * The intent filter of a receiver.
 */
public class Filter extends AppObject {
    private StringValue action;

    public String getAction() {
        return action != null ? action.getString() : null;
    }
}
