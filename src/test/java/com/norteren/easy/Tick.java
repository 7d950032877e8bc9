/*
 * Names a receiver class for the test app's "Tick" receiver feature.
 */
package com.norteren.easy;

public class Tick extends com.norteren.ab.easy.EasyReceiver {
}
