/*
 * Package-private string keys that name the stored values of a Facebook session: the access token,
 * its expiry, the user's ID, name and email, and the application ID. Keeping them in one place
 * keeps each key spelled the same wherever it is stored or read.
 */
package com.sonyericsson.androidapp.fbsetupwizard;

class FBSetupWizardConstants {

    /**
     * Auth token.
     */
    static final String FACEBOOK_TOKEN = "facebook_token";

    /**
     * Facebook user ID.
     */
    static final String FACEBOOK_ID = "facebook_id";

    /**
     * Facebook user name.
     */
    static final String FACEBOOK_NAME = "facebook_name";

    /**
     * Facebook user email address.
     */
    static final String FACEBOOK_EMAIL = "facebook_email";

    /**
     * When the token expires.
     */
    static final String ACCESS_EXPIRES = "access_expires";

    /**
     * The Facebook application ID.
     */
    static final String APPLICATION_ID = "application_id";
}
