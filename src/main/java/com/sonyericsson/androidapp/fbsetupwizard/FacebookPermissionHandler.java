/*
 * Ordered-broadcast receiver that appends the publish_stream and email permissions to the string
 * list stored under the PERMISSONS extra of the broadcast's result extras. Each delivery appends
 * both names again, with no duplicate check.
 */
package com.sonyericsson.androidapp.fbsetupwizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;

public class FacebookPermissionHandler extends BroadcastReceiver {

    private static final String TAG = "FacebookPermissionHandler: ";

    private static final String[] permissions = {"publish_stream", "email"};

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = getResultExtras(false);
        ArrayList<String> permissionList =
                extras.getStringArrayList("com.sonyericsson.facebook.intent.extra.PERMISSONS");
        permissionList.addAll(Arrays.asList(permissions));
    }
}
