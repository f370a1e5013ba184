/*
 * Sends the GET_PERMISSIONS ordered broadcast with a starting list of one permission. It then
 * reads the list that a final result receiver gets after the app's receivers have run, and expects
 * two permissions appended after the given one.
 */
package com.sonyericsson.androidapp.fbsetupwizard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacebookPermissionHandlerTest {

    private static final String PERMISSIONS = "com.sonyericsson.facebook.intent.extra.PERMISSONS";

    @Test
    public void orderedBroadcastComesBackWithTheAppsPermissions() {
        Bundle extras = new Bundle();
        extras.putStringArrayList(PERMISSIONS, new ArrayList<String>(Arrays.asList("user_photos")));
        // A one-element array, because the anonymous receiver cannot assign a local variable.
        Bundle[] result = new Bundle[1];
        Context context = RuntimeEnvironment.getApplication();
        context.sendOrderedBroadcast(
                new Intent("com.sonyericsson.facebook.intent.action.GET_PERMISSIONS"), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // With false, this gives the extras as the earlier receivers left them, or
                        // null if there are none, without creating an empty Bundle.
                        result[0] = getResultExtras(false);
                    }
                }, null, Activity.RESULT_OK, null, extras);
        // Idling the main looper delivers the broadcast to each receiver in turn, with the result
        // receiver last.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("user_photos", "publish_stream", "email"),
                result[0].getStringArrayList(PERMISSIONS));
    }
}
