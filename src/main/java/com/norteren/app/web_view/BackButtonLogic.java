package com.norteren.app.web_view;

import com.norteren.app.StringValue;

/**
 * One of "useHistory", "useHistoryOrDefault", "none", "fireEvent".
 */
public class BackButtonLogic extends StringValue {
    @Override
    public String getAttributeValue() {
        return getString();
    }
}
