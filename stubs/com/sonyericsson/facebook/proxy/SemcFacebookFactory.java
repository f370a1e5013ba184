/*
 * Stand-in for the phone's Facebook proxy library, which can't be had here: its factory, which
 * gives the one SemcFacebook entry point.
 */
package com.sonyericsson.facebook.proxy;

public class SemcFacebookFactory {
    private SemcFacebookFactory() { }

    public static SemcFacebook createSemcFacebook() {
        return new SemcFacebook();
    }
}
