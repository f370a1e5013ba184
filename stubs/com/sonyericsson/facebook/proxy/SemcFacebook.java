/*
 * Stand-in for the phone's Facebook proxy library, which can't be had here: the entry point that
 * creates a FacebookProxy for a caller.
 */
package com.sonyericsson.facebook.proxy;

import android.content.Context;

public class SemcFacebook {
    SemcFacebook() { }

    public FacebookProxy createProxy(Context context) {
        return new FacebookProxy();
    }
}
