/*
 * A single callback that takes a menu described as a JSON string.
 */
package com.norteren.ab;

public interface JSActivity {
    void updateMenu(String json);
}
