/*
 * Shared logging settings: a debug switch, set to off here, and a tag prefix that other classes
 * put before their log messages.
 */
package com.sonyericsson.androidapp.fbsetupwizard;

public class FBSetupWizardConfig {

    /**
     * Standard debug flag for Log.d invocations.
     */
    public static final boolean DEBUG = false;

    /**
     * Standard tag prefix for debug log output.
     */
    public static final String TAG = "FBSetupWizard: ";
}
