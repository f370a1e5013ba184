/*
 * Checks the sign-in and profile screen against a local HTTP server that answers as Graph does,
 * with a fresh server built from users.json for each test. The tests pass settings to the proxy
 * only through two system properties, the Graph address and the access token. The proxy reads
 * these again for every request, so a test can change the token after sign-in to make the next
 * request fail. Robolectric runs work posted to the main thread only when the test idles its
 * looper, so await idles it in a loop until a view shows the expected result. The properties must
 * be set before launch, and stopGraph clears them so the next test starts with nobody signed in.
 */
package com.sonyericsson.androidapp.fbsetupwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.facebook.proxy.FacebookProxy;

import graph.GraphServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/**
 * FacebookLogin as the manifest starts it, with the proxy stand-in talking to the Graph
 * stand-in. The Graph stand-in listens on port 80, where the hosts file of the test run sends
 * graph.facebook.com, so that the profile picture download reaches it too.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

    /**
     * Prefix of the proxy's intent actions; tests append the name, as in ACTION + "INVALID_TOKEN".
     */
    private static final String ACTION = "com.sonyericsson.facebook.intent.action.";
    private static final String EXTRA = "com.sonyericsson.facebook.intent.extra.";

    private GraphServer mGraph;
    /**
     * Set by launch; assertDestroyDoesNotWaitForGraph and the sign-in test drive the screen's
     * lifecycle through it, so launch must run first.
     */
    private ActivityController<FacebookLogin> mController;
    /**
     * Filled on the main thread by the receiver from listenForInvalidToken, one entry per
     * broadcast, so a test can check that exactly one was sent.
     */
    private final List<Intent> mInvalidTokenBroadcasts = new ArrayList<Intent>();

    @Before
    public void startGraph() throws Exception {
        // Starts listening at once; the file is found relative to the test run's working
        // directory. The tests expect token-anna to be Anna Berg with an email, token-olof to be
        // Olof Lind with no email and the page already liked, and token-expired to match no user.
        mGraph = new GraphServer(80, new File("stubs/graph/users.json"));
        // The trailing slash matters, since the proxy appends the request path directly to this
        // address.
        System.setProperty(FacebookProxy.GRAPH_URL_PROPERTY, "http://127.0.0.1:80/");
    }

    @After
    public void stopGraph() {
        mGraph.stop();
        // launch(null) relies on the token being unset here, so one test's sign-in never carries
        // over to the next.
        System.clearProperty(FacebookProxy.GRAPH_URL_PROPERTY);
        System.clearProperty(FacebookProxy.ACCESS_TOKEN_PROPERTY);
    }

    /**
     * A null token leaves the property unset, so the proxy reports that nobody is signed in.
     * setup() takes the activity through create, start and resume and makes it visible before it
     * is returned.
     */
    private FacebookLogin launch(String accessToken) {
        if (accessToken != null) {
            System.setProperty(FacebookProxy.ACCESS_TOKEN_PROPERTY, accessToken);
        }
        mController = Robolectric.buildActivity(FacebookLogin.class).setup();
        return mController.get();
    }

    private FacebookLogin launchSignedIn(String accessToken, String name) throws Exception {
        FacebookLogin activity = launch(accessToken);
        // The name shown is the sign that the profile reply has been handled; contentEquals
        // compares it with the CharSequence the TextView holds.
        await(() -> name.contentEquals(text(activity, R.id.name)));
        return activity;
    }

    /** Runs the main looper until the background tasks have brought about the condition. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any idling, so one that already holds returns at once.
        while (!condition.getAsBoolean()) {
            // Fails the test once the ten seconds pass with the condition still false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep gives background threads and the server time to answer; idle then
            // runs whatever they posted to the main thread.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    private void listenForInvalidToken() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the permission first, so delivery does not fail for lack of it if the broadcast
        // requires it of receivers.
        shadowOf(app).grantPermissions("com.sonyericsson.permission.FACEBOOK");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mInvalidTokenBroadcasts.add(intent);
            }
        }, new IntentFilter(ACTION + "INVALID_TOKEN"), Context.RECEIVER_EXPORTED);
    }

    private void assertFinishedWith(Activity activity, int resultCode) throws Exception {
        // Waits instead of asserting at once, because the error comes back from the server on a
        // background thread.
        await(activity::isFinishing);
        assertEquals(resultCode, shadowOf(activity).getResultCode());
        // Both error paths, the invalid token and other Graph errors, show this same failure
        // toast.
        assertEquals(activity.getString(R.string.sso_fbi_action_failed_toast_txt),
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * Points the proxy at a Graph address that takes one request and leaves it unanswered until
     * the screen is destroyed (five seconds at most), lets sendRequest send it, then destroys the
     * screen and checks that destroying did not wait for the answer.
     */
    private void assertDestroyDoesNotWaitForGraph(Runnable sendRequest) throws Exception {
        // Port 0 lets the system pick a free loopback port with a backlog of one; this address
        // replaces the one set by startGraph for this test.
        ServerSocket silentGraph = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty(FacebookProxy.GRAPH_URL_PROPERTY,
                "http://127.0.0.1:" + silentGraph.getLocalPort() + "/");
        CountDownLatch requestTaken = new CountDownLatch(1);
        CountDownLatch destroyed = new CountDownLatch(1);
        FutureTask<Boolean> heldUntilDestroyed = new FutureTask<Boolean>(() -> {
            // Try-with-resources closes the socket and the server, which ends the connection
            // unanswered so the request then fails instead of hanging.
            try (silentGraph; Socket request = silentGraph.accept()) {
                requestTaken.countDown();
                // Returns true only if destroyed is counted down within five seconds. If destroy
                // waited for Graph's answer, it would block the full five seconds, since nothing
                // answers. The await would then give false, the closed socket would let destroy
                // finish, and the assertion below would fail.
                return destroyed.await(5, TimeUnit.SECONDS);
            }
        });
        Thread graph = new Thread(heldUntilDestroyed);
        // A daemon thread cannot keep the JVM alive if the test fails before the socket closes.
        graph.setDaemon(true);
        graph.start();
        sendRequest.run();
        // Destroying only once the server holds the request makes sure the request is still open
        // while the screen goes away.
        await(() -> requestTaken.getCount() == 0);
        mController.pause().stop().destroy();
        destroyed.countDown();
        // get blocks until the server thread ends, at most about five seconds later.
        assertTrue("destroying waited for Graph's answer", heldUntilDestroyed.get());
    }

    @Test
    public void doneFinishesWithOk() throws Exception {
        FacebookLogin activity = launchSignedIn("token-anna", "Anna Berg");
        activity.findViewById(R.id.done_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void customizeOpensFacebookSettingsAndStays() throws Exception {
        FacebookLogin activity = launchSignedIn("token-anna", "Anna Berg");
        activity.findViewById(R.id.customize_button).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(ACTION + "SHOW_APP_SETTINGS", settings.getAction());
        assertTrue(settings.getBooleanExtra(EXTRA + "DISPLAY_FINISH_OPTION", false));
        assertTrue(settings.getBooleanExtra(EXTRA + "SUPPRESS_SIGNOUT_OPTION", false));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void enterClicksTheFocusedButtonAndOtherKeysDoNot() throws Exception {
        FacebookLogin activity = launchSignedIn("token-anna", "Anna Berg");
        View done = activity.findViewById(R.id.done_button);
        // Enter acts on the focused view, so the button needs focus first.
        done.requestFocus();
        done.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertFalse(activity.isFinishing());
        done.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void profileShowsNameEmailAndPicture() throws Exception {
        FacebookLogin activity = launchSignedIn("token-anna", "Anna Berg");
        assertEquals("anna.berg@example.com", text(activity, R.id.loggedin_text).toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loggedin_text).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loggedin_title).getVisibility());
        assertTrue(activity.findViewById(R.id.follow_button).isEnabled());
        ImageView picture = activity.findViewById(R.id.profile_image);
        // The image starts as the placeholder drawable; once the downloaded picture is set, the
        // new drawable no longer comes from that resource id.
        await(() -> shadowOf(picture.getDrawable()).getCreatedFromResId()
                != R.drawable.fbi_sign_on_frame_dummy_icn);
    }

    @Test
    public void destroyDuringTheProfileRequestDoesNotWaitForIt() throws Exception {
        // Launching with a token is expected to send the profile request, and the silent server
        // holds it.
        assertDestroyDoesNotWaitForGraph(() -> launch("token-anna"));
    }

    @Test
    public void profileWithoutEmailKeepsEmailHidden() throws Exception {
        FacebookLogin activity = launchSignedIn("token-olof", "Olof Lind");
        assertTrue(activity.findViewById(R.id.follow_button).isEnabled());
        // With no email, the text and title stay INVISIBLE, keeping their space, and are not set
        // to GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loggedin_text).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loggedin_title).getVisibility());
    }

    @Test
    public void profileWithRejectedTokenBroadcastsInvalidTokenAndFinishes() throws Exception {
        // Registered before launch so that the broadcast cannot go out before the receiver exists.
        listenForInvalidToken();
        FacebookLogin activity = launch("token-expired");
        assertFinishedWith(activity, FacebookLogin.RESULT_CODE_FACEBOOK_INVALID_TOKEN);
        assertEquals(1, mInvalidTokenBroadcasts.size());
    }

    @Test
    public void profileWithOtherGraphErrorFinishesWithError() throws Exception {
        // With the /v0/ prefix the server sees /v0/me, which is neither /me nor a picture path. It
        // answers with a GraphMethodException, not an OAuthException, so the screen must treat it
        // as a general error.
        System.setProperty(FacebookProxy.GRAPH_URL_PROPERTY, "http://127.0.0.1:80/v0/");
        FacebookLogin activity = launch("token-anna");
        assertFinishedWith(activity, FacebookLogin.RESULT_CODE_FACEBOOK_ERROR);
        assertEquals("", text(activity, R.id.name).toString());
    }

    @Test
    public void signInIsAskedOnceAndThenTheProfileLoads() throws Exception {
        FacebookLogin activity = launch(null);
        // With no token the proxy reports onInvalidToken, and the screen asks for sign-in through
        // a request for a result.
        IntentForResult authorization = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ACTION + "FBI_AUTHORIZATION", authorization.intent.getAction());
        assertTrue(authorization.intent.getBooleanExtra(EXTRA + "SUPPRESS_LOGIN_COMPLETE", false));

        // Recreating, as on a rotation, must not ask for sign-in a second time while the first
        // request is still open.
        mController.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        FacebookLogin recreated = mController.get();
        assertNull(shadowOf(recreated).getNextStartedActivityForResult());

        // The token is set before the result arrives, as sign-in would leave it, so the proxy
        // reports it when the screen asks again.
        System.setProperty(FacebookProxy.ACCESS_TOKEN_PROPERTY, "token-anna");
        // The result is delivered while paused and followed by resume, in the order Android uses
        // for onActivityResult.
        mController.pause();
        shadowOf(recreated).receiveResult(authorization.intent, Activity.RESULT_OK, null);
        mController.resume();
        await(() -> "Anna Berg".contentEquals(text(recreated, R.id.name)));
        assertFalse(recreated.isFinishing());
    }

    @Test
    public void cancelledSignInFinishes() throws Exception {
        FacebookLogin activity = launch(null);
        IntentForResult authorization = shadowOf(activity).getNextStartedActivityForResult();
        // receiveResult calls onActivityResult directly, so a cancelled sign-in has finished the
        // screen without any waiting.
        shadowOf(activity).receiveResult(authorization.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void followLikesThePage() throws Exception {
        FacebookLogin activity = launchSignedIn("token-anna", "Anna Berg");
        View follow = activity.findViewById(R.id.follow_button);
        follow.performClick();
        // The button is disabled as soon as it is clicked, before any reply, and must still be
        // disabled once the success toast has appeared.
        assertFalse(follow.isEnabled());
        String following = activity.getString(R.string.sso_fbi_following_semc_feedback_toast_txt);
        await(() -> following.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(follow.isEnabled());
    }

    @Test
    public void followOfALikedPageFailsAndEnablesFollowAgain() throws Exception {
        // Olof's user already likes the page, so the server answers with a GraphMethodException
        // saying the page is already liked.
        FacebookLogin activity = launchSignedIn("token-olof", "Olof Lind");
        View follow = activity.findViewById(R.id.follow_button);
        follow.performClick();
        await(follow::isEnabled);
        assertEquals(activity.getString(R.string.sso_fbi_action_failed_toast_txt),
                ShadowToast.getTextOfLatestToast());
        // A failed like keeps the screen open, unlike a rejected token.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void destroyDuringTheFollowRequestDoesNotWaitForIt() throws Exception {
        FacebookLogin activity = launchSignedIn("token-anna", "Anna Berg");
        // The profile has already loaded from the main server, so the follow request is the one
        // that the silent server takes and holds.
        assertDestroyDoesNotWaitForGraph(
                () -> activity.findViewById(R.id.follow_button).performClick());
    }

    @Test
    public void followWithRejectedTokenBroadcastsInvalidTokenAndFinishes() throws Exception {
        listenForInvalidToken();
        FacebookLogin activity = launchSignedIn("token-anna", "Anna Berg");
        // The proxy reads the property on each request, so only the follow request carries the
        // rejected token.
        System.setProperty(FacebookProxy.ACCESS_TOKEN_PROPERTY, "token-expired");
        activity.findViewById(R.id.follow_button).performClick();
        assertFinishedWith(activity, FacebookLogin.RESULT_CODE_FACEBOOK_INVALID_TOKEN);
        assertEquals(1, mInvalidTokenBroadcasts.size());
    }
}
