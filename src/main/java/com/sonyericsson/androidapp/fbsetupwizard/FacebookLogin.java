/*
 * Activity shown after Facebook sign-in that loads the user's profile and offers customize, follow
 * and done buttons. On each resume, unless an authorization screen is pending, it builds a
 * FacebookProxy off the UI thread, stores it under mProxyLock and registers a token listener. The
 * first valid token starts SendProfileRequestTask, whose result fills the name and email, enables
 * Follow and starts DownloadImageTask for the picture. An invalid token launches the external
 * authorization activity once, guarded by mIsWaiting, which survives recreation through the saved
 * instance state. Token errors from either request broadcast INVALID_TOKEN and finish with a
 * result code; onDestroy detaches the listener and cancels running tasks.
 */
package com.sonyericsson.androidapp.fbsetupwizard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.sonyericsson.androidapp.fbsetupwizard.util.JsonUtil;
import com.sonyericsson.facebook.proxy.FacebookProxy;
import com.sonyericsson.facebook.proxy.SemcFacebook;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays the "logged in" message and handles button presses for the
 * "customize", "follow" and "done" buttons.
 */
public class FacebookLogin extends Activity implements View.OnClickListener {

    /**
     * Parse response success result code.
     */
    static final int PARSE_RESPONSE_RESULT_OK = 1;

    /**
     * Parse response failure result code because of invalid token.
     */
    static final int PARSE_RESPONSE_RESULT_ERROR_FACEBOOK_INVALID_TOKEN = 2;

    /**
     * Parse response failure result code because of other error.
     */
    static final int PARSE_RESPONSE_RESULT_ERROR_FAIL = 3;

    /**
     * Parse response failure result code because of general facebook error.
     */
    static final int PARSE_RESPONSE_RESULT_ERROR_FACEBOOK_GENERAL = 4;

    /**
     * {@link AsyncTask#doInBackground} returned failure code.
     */
    public static final int ASYNCTASK_DOINBACKGROUND_FAILURE = -1;

    /**
     * Result code returned if facebook communication could not be completed.
     */
    public static final int RESULT_CODE_FACEBOOK_ERROR = 2;

    /**
     * Result code returned if facebook token has expired.
     */
    public static final int RESULT_CODE_FACEBOOK_INVALID_TOKEN = 3;

    /**
     * Class tag.
     */
    private static final String TAG = "FacebookLoggedIn: ";

    /**
     * Length of toast used to notify the result of a request.
     */
    private static final int TOAST_DURATION = Toast.LENGTH_LONG;

    /**
     * Key to store value which tells if activity is waiting for the authorization result. This is
     * used to avoid sending the authorization intent twice, like after rotation of device.
     */
    private static final String WAITING_KEY = "isWaiting";

    /**
     * Button key listener.
     */
    private LoggedInKeyListener mLoggedInKeyListener;

    /**
     * The textView field that contains the user name.
     */
    private TextView mProfileName;

    /**
     * The textView field that contains the user email address.
     */
    private TextView mLoggedIn;

    /**
     * The textView field that contains the title of the user email address.
     */
    private TextView mLoggedInTitle;

    /**
     * The imageView field that contains the user default profile image.
     */
    private ImageView mProfilePicture;

    /**
     * The button used to customize how Facebook appears on your device.
     */
    private Button mCustomizeButton;

    /**
     * The button used to like the vendor's page on Facebook.
     */
    private Button mFollowButton;

    /**
     * The button used to finish the activity.
     */
    private Button mDoneButton;

    /**
     * Context used to show toasts.
     */
    private Context mContext;

    /**
     * The Facebook user name.
     */
    private String mName = null;

    /**
     * The Facebook user ID.
     */
    private String mId = null;

    /**
     * The Facebook user email address.
     */
    private String mEmail = null;

    /**
     * An asynchron request to send a profile request.
     */
    private SendProfileRequestTask mSendProfileRequestTask = null;

    /**
     * An asynchron request to download a default profile image.
     */
    private DownloadImageTask mDownloadImageTask = null;

    /**
     * An asynchron request to post to Facebook.
     */
    private SendPostRequestTask mSendPostRequestTask = null;

    /**
     * Facebook proxy class.
     */
    private FacebookProxy mProxy;

    /**
     * True from the moment the authorization intent is sent until onActivityResult arrives. While
     * it is true, onResume does not reconnect and onInvalidToken sends no second intent.
     */
    boolean mIsWaiting = false;

    /**
     * Empty array used as a monitor. Every read or write of mProxy holds it, from the UI thread
     * and from the background tasks alike. The tasks only read mProxy under it and make their
     * network call after releasing it, so the UI thread never waits for the network.
     */
    final Object[] mProxyLock = {};

    /**
     * Store author info state (does it have token or is it waiting for auth). Avoids sending N times
     * same intent because Android messes with the activity stack
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(WAITING_KEY, mIsWaiting);
    }

    /**
     * Restore author info state (does it have token or is it waiting for auth) and avoids sending N
     * times same intent because Android messes with the activity stack
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onRestoreInstanceState runs after onStart and before onResume, so the restored flag is
        // already in place when onResume decides whether to connect.
        mIsWaiting = savedInstanceState.getBoolean(WAITING_KEY);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be called before setContentView. The indeterminate spinner it enables is later
        // shown and hidden by the profile and image tasks.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.loggedin);
        // The application context outlives this activity, so a toast raised just before finish()
        // is not tied to the closing activity.
        mContext = getApplicationContext();

        // Set before setUp and before any proxy exists, so the one-shot profile request is armed
        // by the time onResume registers the token listener.
        mDoSendProfileRequestWhenTokenUpdated = true;

        /* Set up the views */
        setUp();
    }

    @Override
    public void onResume() {
        super.onResume();

        // onActivityResult runs before onResume and clears mIsWaiting, so the connection is made
        // on the resume that follows the authorization screen.
        if (!mIsWaiting) {
            connectToProxy();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removing the listener stops token callbacks into a destroyed activity. A background task
        // that has already read the proxy finishes its call, and its cancelled result is dropped.
        synchronized (mProxyLock) {
            if (mProxy != null) {
                mProxy.setTokenListener(this, null);
                mProxy = null;
            }
        }

        // cancel(true) interrupts a running task, and onPostExecute is not called for a cancelled
        // task, so no view is updated and finish() is not called after destruction.
        if (mDownloadImageTask != null && mDownloadImageTask.getStatus() !=
                AsyncTask.Status.FINISHED) {
            mDownloadImageTask.cancel(true);
        }
        if (mSendProfileRequestTask != null && mSendProfileRequestTask.getStatus() !=
                AsyncTask.Status.FINISHED) {
            mSendProfileRequestTask.cancel(true);
        }
        if (mSendPostRequestTask != null && mSendPostRequestTask.getStatus() !=
                AsyncTask.Status.FINISHED) {
            mSendPostRequestTask.cancel(true);
        }
    }

    /**
     * Asynchronously connects to the Facebook proxy, registers a token listener
     * and waits for a valid token so {@link #sendProfileRequest()} can be run.
     */
    private void connectToProxy() {
        // Proxy creation runs in doInBackground. If the factory returns null, mProxy becomes null,
        // no listener is registered and the screen keeps its placeholder content.
        new AsyncTask<Void, Void, FacebookProxy>() {
            @Override
            protected FacebookProxy doInBackground(Void... params) {
                FacebookProxy proxy = null;
                SemcFacebook semcFacebook = SemcFacebookFactory.getSemcFacebook();
                if (semcFacebook != null) {
                    proxy = semcFacebook.createProxy(FacebookLogin.this);
                }
                return proxy;
            }

            @Override
            protected void onPostExecute(FacebookProxy result) {
                // A result that arrives after finish() is dropped, so no listener is attached to a
                // closing activity.
                if (!isFinishing()) {
                    synchronized (mProxyLock) {
                        mProxy = result;
                    }
                    registerTokenListener();
                }
            }
        }.execute();
    }

    /**
     * Registers a token listener used to receive a valid token and start
     * sending the profile request.
     */
    private void registerTokenListener() {
        if (!isFinishing()) {
            synchronized (mProxyLock) {
                if (mProxy != null) {
                    // This activity is passed as the listener's owner. onDestroy passes null for
                    // the same owner to remove the listener.
                    mProxy.setTokenListener(this, new FacebookProxy.TokenListener() {
                        @Override
                        public void onTokenUpdated(String accessToken) {
                            // Only the first token update after onCreate starts a profile request,
                            // because the flag is cleared before the request is sent. Later
                            // updates, for example after a reconnect on resume, do nothing.
                            if (mDoSendProfileRequestWhenTokenUpdated) {
                                mDoSendProfileRequestWhenTokenUpdated = false;
                                sendProfileRequest();
                            }
                        }

                        @Override
                        public void onInvalidToken() {
                            // Skipped when an authorization screen is already open or the activity
                            // is closing, so one invalid token cannot stack a second login screen.
                            if (!mIsWaiting && !isFinishing()) {
                                sendAuthorizationIntent();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Sends authorization intent and sets {@link #mIsWaiting} to {@code true}
     * to make sure the intent is only sent once.
     */
    private void sendAuthorizationIntent() {
        // Asks the external Facebook component to authorize the user. The extra suppresses its
        // login-complete screen, and onActivityResult does not check request code 0.
        Intent intent = new Intent("com.sonyericsson.facebook.intent.action.FBI_AUTHORIZATION");
        intent.putExtra("com.sonyericsson.facebook.intent.extra.SUPPRESS_LOGIN_COMPLETE", true);
        startActivityForResult(intent, 0);
        mIsWaiting = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result clears the wait, so the next onResume reconnects and the listener can pick up
        // the new token. A result other than RESULT_OK, including a cancel, closes this screen
        // without setting a result code.
        mIsWaiting = false;
        if (resultCode != RESULT_OK) {
            /* User not logged in, return */
            finish();
        }
    }

    /**
     * Set up the views.
     */
    private void setUp() {
        mLoggedInKeyListener = new LoggedInKeyListener();
        mCustomizeButton = findViewById(R.id.customize_button);
        mCustomizeButton.setOnClickListener(this);
        mCustomizeButton.setOnKeyListener(mLoggedInKeyListener);
        mFollowButton = findViewById(R.id.follow_button);
        mFollowButton.setOnClickListener(this);
        mFollowButton.setOnKeyListener(mLoggedInKeyListener);
        mDoneButton = findViewById(R.id.done_button);
        mDoneButton.setOnClickListener(this);
        mDoneButton.setOnKeyListener(mLoggedInKeyListener);
        mProfileName = findViewById(R.id.name);
        mProfilePicture = findViewById(R.id.profile_image);
        mLoggedIn = findViewById(R.id.loggedin_text);
        mLoggedInTitle = findViewById(R.id.loggedin_title);

        // Follow stays disabled until a profile response carrying both id and name has arrived.
        mFollowButton.setEnabled(false);
        // mName and mEmail are still null at this point, so the name is empty, the email rows are
        // hidden and the placeholder picture is shown.
        setContent();
    }

    /**
     * Set the fields using previously acquired data.
     */
    private void setContent() {
        mProfileName.setText(mName);

        // Email is optional in the profile response. When it is absent, INVISIBLE hides both the
        // title and the value but keeps their layout space.
        if (mEmail == null) {
            mLoggedInTitle.setVisibility(View.INVISIBLE);
            mLoggedIn.setVisibility(View.INVISIBLE);
        } else {
            mLoggedIn.setVisibility(View.VISIBLE);
            mLoggedInTitle.setVisibility(View.VISIBLE);
            mLoggedIn.setText(mEmail);
        }

        mProfilePicture.setImageResource(R.drawable.fbi_sign_on_frame_dummy_icn);
    }

    /**
     * Shows a toast with specified resource id.
     *
     * @param resId The resource id for the string resource used as the text to
     *            display.
     */
    private void showToast(int resId) {
        Toast.makeText(mContext, resId, TOAST_DURATION).show();
    }

    /**
     * Finish the activity.
     *
     * @param resultCode Result code of the activity.
     */
    private void doFinishActivity(int resultCode) {
        // setResult must come before finish() for the calling activity to receive the code.
        this.setResult(resultCode);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity because this activity is the single click listener for
        // all three buttons.
        if (v == mCustomizeButton) {
            // Opens the external settings screen with its finish option shown and its sign-out
            // option hidden. This activity stays underneath it.
            Intent intent = new Intent("com.sonyericsson.facebook.intent.action.SHOW_APP_SETTINGS");
            intent.putExtra("com.sonyericsson.facebook.intent.extra.DISPLAY_FINISH_OPTION", true);
            intent.putExtra("com.sonyericsson.facebook.intent.extra.SUPPRESS_SIGNOUT_OPTION", true);
            startActivity(intent);
        } else if (v == mFollowButton) {
            sendPostRequest();
            // Disabled straight away so repeated taps cannot post twice. SendPostRequestTask
            // enables it again only after a general Facebook error.
            mFollowButton.setEnabled(false);
        } else if (v == mDoneButton) {
            doFinishActivity(RESULT_OK);
        }
    }

    /**
     * Sends a request to Facebook to get the user's profile information.
     * The request is sent on a separate thread.
     */
    void sendProfileRequest() {
        // Each call replaces the stored task reference, so onDestroy can cancel only the latest
        // task.
        mSendProfileRequestTask = new SendProfileRequestTask();
        mSendProfileRequestTask.execute();
    }

    /**
     * Sends a request to Facebook to get the user's default profile image.
     * The request is sent on a separate thread.
     *
     * @param userID The Facebook user ID.
     */
    private void fetchDefaultImage(String userID) {
        mDownloadImageTask = new DownloadImageTask();
        mDownloadImageTask.execute(userID);
    }

    /**
     * Sends a http POST request to Facebook.
     * The request is sent on a separate thread.
     */
    public void sendPostRequest() {
        mSendPostRequestTask = new SendPostRequestTask();
        mSendPostRequestTask.execute();
    }

    /**
     * Parses the response to profile request.
     *
     * @param response The response which can be null.
     * @return this method returns a progress bit code.
     */
    int parseProfileResponse(final String response) {
        // Runs on the background thread and writes mName, mId and mEmail there; onPostExecute
        // reads them afterwards on the UI thread. A null response, which is what a null mProxy
        // produces, counts as a plain failure. getString throws when name or id is missing, giving
        // ERROR_FAIL. If id is missing, mName has already been set. Email is read through
        // JsonUtil.parseString, and onPostExecute checks it for null.
        int retVal;
        try {
            if (response == null) {
                retVal = PARSE_RESPONSE_RESULT_ERROR_FAIL;
            } else {
                // A FacebookError raised while parsing is passed to validateFacebookError, which
                // tells an invalid token apart from other Facebook errors.
                JSONObject jsonObject = Util.parseJson(response);
                mName = jsonObject.getString("name");
                mId = jsonObject.getString("id");
                mEmail = JsonUtil.parseString(jsonObject, "email");
                retVal = PARSE_RESPONSE_RESULT_OK;
            }
        } catch (JSONException e) {
            retVal = PARSE_RESPONSE_RESULT_ERROR_FAIL;
        } catch (FacebookError e) {
            retVal = validateFacebookError(e);
        }
        return retVal;
    }

    /**
     * Parses the response to the post request.
     *
     * @param response The response which can be null.
     * @return this method returns a progress bit code.
     */
    static int parseProxyPostResponse(final String response) {
        // Only success or failure matters for the like post, so the parsed body is discarded. A
        // null response, from a null mProxy, is a plain failure.
        int retVal;
        try {
            if (response == null) {
                retVal = PARSE_RESPONSE_RESULT_ERROR_FAIL;
            } else {
                Util.parseJson(response);
                retVal = PARSE_RESPONSE_RESULT_OK;
            }
        } catch (JSONException e) {
            // A response that is not JSON is not treated as an error.
            retVal = PARSE_RESPONSE_RESULT_OK;
        } catch (FacebookError e) {
            retVal = validateFacebookError(e);
        }
        return retVal;
    }

    /**
     * Validates the {@link FacebookError}.
     *
     * @param e facebook error.
     * @return PARSE_RESPONSE_RESULT_ERROR_FACEBOOK_INVALID_TOKEN in case the token is invalid,
     *         PARSE_RESPONSE_RESULT_ERROR_FACEBOOK_GENERAL otherwise.
     */
    private static int validateFacebookError(final FacebookError e) {
        // An error counts as an invalid token only when it is an OAuthException and its message
        // contains the token-validation text. For example, an OAuthException with any other
        // message maps to the general error.
        return ("OAuthException".equals(e.getErrorType()) &&
                e.getMessage().contains("Error validating access token")) ?
                PARSE_RESPONSE_RESULT_ERROR_FACEBOOK_INVALID_TOKEN :
                PARSE_RESPONSE_RESULT_ERROR_FACEBOOK_GENERAL;
    }

    /**
     * This is to inject a FacebookProxy in the tests.
     *
     * @param facebookProxy The proxy to fake.
     */
    void setFacebookProxyForTest(FacebookProxy facebookProxy) {
        // Takes the same lock as every other mProxy access, so background tasks see the injected
        // proxy.
        synchronized (mProxyLock) {
            mProxy = facebookProxy;
        }
    }

    /**
     * An asynchronous request used to send a profile request. This minimizes
     * the risk of blocking the UI-thread.
     */
    class SendProfileRequestTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Graph path of the signed-in user's own profile. The response is parsed for name, id and
         * email.
         */
        private static final String GRAPH_PATH_ME = "me";

        @Override
        protected void onPreExecute() {
            // onPostExecute hides the spinner before fetchDefaultImage shows it again for the
            // picture download.
            setProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Stays -1 when the proxy call throws. -1 matches no case in onPostExecute, so nothing
            // is shown and the activity stays open.
            int retVal = ASYNCTASK_DOINBACKGROUND_FAILURE;
            String response = null;
            try {
                FacebookProxy proxy;
                synchronized (mProxyLock) {
                    proxy = mProxy;
                }
                if (proxy != null) {
                    // The network call runs after mProxyLock is released, so onDestroy and
                    // onResume on the UI thread do not wait for it.
                    response = proxy.getGraphRequest(GRAPH_PATH_ME, null);
                }
                retVal = parseProfileResponse(response);
            } catch (MalformedURLException e) {
                // MalformedURLException is a subclass of IOException, so it has to be caught
                // first. Both leave retVal at -1.
                Log.e(TAG, "Invalid url");
            } catch (IOException e) {
                Log.e(FBSetupWizardConfig.TAG,
                        TAG + "sendProfileRequest.doInBackground: IOException ");
            }
            return retVal;
        }

        @Override
        protected void onPostExecute(final Integer responseReturnValue) {
            // A null Integer is treated as a plain failure.
            int response = (responseReturnValue != null) ? responseReturnValue : PARSE_RESPONSE_RESULT_ERROR_FAIL;
            setProgressBarIndeterminateVisibility(false);
            switch (response) {
                case PARSE_RESPONSE_RESULT_OK:
                    // Both values are needed: the id builds the picture URL and the name fills the
                    // header. This is the only place Follow becomes enabled.
                    if (mId != null && mName != null) {
                        fetchDefaultImage(mId);
                        mProfileName.setText(mName);
                        mFollowButton.setEnabled(true);
                    }
                    if (mEmail != null) {
                        mLoggedIn.setVisibility(View.VISIBLE);
                        mLoggedIn.setText(mEmail);
                        mLoggedInTitle.setVisibility(View.VISIBLE);
                    }
                    break;
                case PARSE_RESPONSE_RESULT_ERROR_FACEBOOK_INVALID_TOKEN:
                    // The token is invalid, other components are notified.
                    Intent intent = new Intent("com.sonyericsson.facebook.intent.action.INVALID_TOKEN");
                    // The broadcast also reaches stopped packages, and only receivers holding the
                    // named permission get it. The caller then receives
                    // RESULT_CODE_FACEBOOK_INVALID_TOKEN (3). The RESULT_CODE values share numbers
                    // with the PARSE codes but are a separate set.
                    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    sendBroadcast(intent, "com.sonyericsson.permission.FACEBOOK");
                    showToast(R.string.sso_fbi_action_failed_toast_txt);
                    doFinishActivity(RESULT_CODE_FACEBOOK_INVALID_TOKEN);
                    break;
                case PARSE_RESPONSE_RESULT_ERROR_FAIL:
                // A null response, unparsable JSON, a missing name or id, or a non-token Facebook
                // error all end the activity with RESULT_CODE_FACEBOOK_ERROR (2).
                case PARSE_RESPONSE_RESULT_ERROR_FACEBOOK_GENERAL:
                    // This means communication with the FB account failed.
                    // The user should be notified that the above options were
                    // not added.
                    showToast(R.string.sso_fbi_action_failed_toast_txt);
                    doFinishActivity(RESULT_CODE_FACEBOOK_ERROR);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * An asynchronous request used to like the vendor's page on Facebook.
     */
    class SendPostRequestTask extends AsyncTask<Void, Void, Integer> {

        private static final String GRAPH_API_BASE_URL = "https://graph.facebook.com/";
        private static final String GRAPH_PATH_ME_LIKES = "me/likes";
        private static final String GRAPH_KEY_URL = "url";
        private static final String SONY_XPERIA_URL = "http://www.facebook.com/examplepage";

        @Override
        protected Integer doInBackground(Void... params) {
            // Stays -1 when the proxy throws. -1 matches no case in onPostExecute, so nothing is
            // shown and Follow stays disabled.
            int responseReturnValue = ASYNCTASK_DOINBACKGROUND_FAILURE;
            List<NameValuePair> keyValuePairs = new ArrayList<NameValuePair>();
            // The page to like is sent as a single url form parameter to the me/likes edge.
            keyValuePairs.add(new BasicNameValuePair(GRAPH_KEY_URL, SONY_XPERIA_URL));

            try {
                String response = null;
                FacebookProxy proxy;
                synchronized (mProxyLock) {
                    proxy = mProxy;
                }
                if (proxy != null) {
                    // The full endpoint is the base URL plus the path. A null mProxy leaves
                    // response null, which becomes ERROR_FAIL and closes the activity. The call
                    // runs after mProxyLock is released, so the UI thread does not wait for it.
                    response = proxy.post(GRAPH_API_BASE_URL + GRAPH_PATH_ME_LIKES,
                            keyValuePairs);
                }

                // A body that is not JSON counts as success here, so only a null response or a
                // Facebook error is a failure.
                responseReturnValue = parseProxyPostResponse(response);
            } catch (MalformedURLException e) {
                Log.e(FBSetupWizardConfig.TAG, TAG + "Invalid url ");
            } catch (IOException e) {
                Log.e(FBSetupWizardConfig.TAG, TAG + "IOException ");
            }
            return responseReturnValue;
        }

        @Override
        protected void onPostExecute(Integer responseReturnValue) {
            // Unlike the profile task, a general Facebook error here keeps the activity open and
            // enables Follow again so the user can retry.
            int response = PARSE_RESPONSE_RESULT_ERROR_FAIL;
            if (responseReturnValue != null) {
                response = responseReturnValue.intValue();
            }

            switch (response) {
                case PARSE_RESPONSE_RESULT_OK:
                    // Informs the user that the page is now followed
                    showToast(R.string.sso_fbi_following_semc_feedback_toast_txt);
                    break;
                case PARSE_RESPONSE_RESULT_ERROR_FACEBOOK_INVALID_TOKEN:
                    // This means communication with the FB token failed.
                    // The user should be notified that the above options were not added.
                    Intent intent = new Intent("com.sonyericsson.facebook.intent.action.INVALID_TOKEN");
                    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    sendBroadcast(intent, "com.sonyericsson.permission.FACEBOOK");
                    showToast(R.string.sso_fbi_action_failed_toast_txt);
                    doFinishActivity(RESULT_CODE_FACEBOOK_INVALID_TOKEN);
                    break;
                case PARSE_RESPONSE_RESULT_ERROR_FAIL:
                    showToast(R.string.sso_fbi_action_failed_toast_txt);
                    doFinishActivity(RESULT_CODE_FACEBOOK_ERROR);
                    break;
                case PARSE_RESPONSE_RESULT_ERROR_FACEBOOK_GENERAL:
                    // This means communication with the FB account failed.
                    // The user should be notified that the above options were
                    // not added.
                    showToast(R.string.sso_fbi_action_failed_toast_txt);
                    mFollowButton.setEnabled(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * An asynchronous request used to download the default profile image from
     * Facebook.
     */
    class DownloadImageTask extends AsyncTask<String, Integer, Bitmap> {

        /**
         * The picture URL is this base, then the user id, then GRAPH_PICTURE_URI.
         */
        private static final String GRAPH_BASE_URI = "http://graph.facebook.com/";

        /**
         * Path suffix of the URI for a Facebook users profile picture.
         */
        private static final String GRAPH_PICTURE_URI = "/picture";

        @Override
        protected void onPreExecute() {
            setProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected Bitmap doInBackground(final String... userIdValue) {
            Bitmap downloadedImage = null;
            BufferedInputStream inputStream = null;

            try {
                // Only the first argument is used. A null id skips the download and the task
                // returns null.
                if (userIdValue[0] != null) {
                    try {
                        URL url = new URL(GRAPH_BASE_URI + userIdValue[0] + GRAPH_PICTURE_URI);
                        URLConnection conn = url.openConnection();
                        inputStream = new BufferedInputStream(conn.getInputStream());
                        // decodeStream returns null for data it cannot decode. An OutOfMemoryError
                        // while decoding is caught and also leaves the result null.
                        downloadedImage = BitmapFactory.decodeStream(inputStream);

                    } catch (MalformedURLException e) {
                        // No profile image is shown.
                    } catch (OutOfMemoryError e) {
                        // No profile image is shown.
                    }
                }
            } catch (IOException e) {
                // I/O failures while opening or reading the connection are logged, and the task
                // returns null.
                Log.w(TAG, "IOException " + e.toString());
            } finally {
                // Once opened, the stream is closed on every path; a failing close is only logged.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.w(TAG, "IOException " + e.toString());
                    }
                }
            }
            return downloadedImage;
        }

        @Override
        protected void onPostExecute(final Bitmap image) {
            // A null bitmap leaves the placeholder set in setContent in place.
            if (image != null && mProfilePicture != null) {
                mProfilePicture.setImageBitmap(image);
            }
            // Hides the spinner shown in onPreExecute even when no image arrived.
            setProgressBarIndeterminateVisibility(false);
        }
    }

    /*
     * Listens for key events.
     */
    private static class LoggedInKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            boolean retval = false;
            // Enter performs a click on the focused button and consumes the event. Other keys
            // return false and go on to default handling.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                view.performClick();
                retval = true;
            }
            return retval;
        }
    }

    /**
     * Armed in onCreate and cleared by the token listener before the first profile request, so at
     * most one profile request is sent per creation of the activity.
     */
    private boolean mDoSendProfileRequestWhenTokenUpdated;
}
