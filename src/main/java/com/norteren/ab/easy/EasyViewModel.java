/*
 * A string-keyed map held by a ViewModel. getData returns null both for an unknown key and for a
 * key whose stored value is null.
 */
package com.norteren.ab.easy;

import androidx.lifecycle.ViewModel;

import java.util.HashMap;

public class EasyViewModel extends ViewModel {
    private final HashMap<String, Object> data = new HashMap<String, Object>();

    public Object getData(String key) {
        return data.get(key);
    }

    public void setData(String key, Object value) {
        data.put(key, value);
    }
}
