/*
 * Stand-in for ExoMedia 4's OnPreparedListener (ExoMedia 4 is not served; 5.0.0 does not resolve
 * and lacks these members). Only what this app calls.
 */
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
    void onPrepared();
}
