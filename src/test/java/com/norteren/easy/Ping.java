/*
 * An empty EasyReceiver subclass, giving tests a concrete receiver class.
 */
package com.norteren.easy;

public class Ping extends com.norteren.ab.easy.EasyReceiver {
}
