package com.norteren.app.view;

import com.norteren.app.AppObject;
import com.norteren.app.StringValue;

/**
 * A reference to a view by its id name, such as "@id/progress" or "progress".
 */
public class Reference extends AppObject {
    private StringValue id;

    public int getIntRef() {
        return id == null ? 0 : easy.getIntRef(id.getString(), "id");
    }
}
