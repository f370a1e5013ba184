/*
 * Keeps one shared SemcFacebook, created lazily by the proxy library's factory on first request
 * and replaceable through setSemcFacebook.
 */
package com.sonyericsson.androidapp.fbsetupwizard;

import com.sonyericsson.facebook.proxy.SemcFacebook;

public class SemcFacebookFactory {
    private static SemcFacebook sSemcFacebook;
    private SemcFacebookFactory() { }
    public static SemcFacebook getSemcFacebook() {
        if (sSemcFacebook==null) {
            sSemcFacebook = com.sonyericsson.facebook.proxy.SemcFacebookFactory
                    .createSemcFacebook();
        }
        return sSemcFacebook;
    }
    /**
     * Passing null makes the next getSemcFacebook call create a new instance.
     */
    public static void setSemcFacebook(SemcFacebook semcFacebook) {
        sSemcFacebook = semcFacebook;
    }
}
