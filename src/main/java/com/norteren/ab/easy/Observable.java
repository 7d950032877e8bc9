/*
 * Lets an Observer register or unregister for changes within a scope, as View.valueSetup does.
 */
package com.norteren.ab.easy;

public interface Observable {
    void observe(Observer observer, Scope scope);
    void unobserve(Observer observer, Scope scope);
}
