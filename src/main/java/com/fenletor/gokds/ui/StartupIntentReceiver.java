/*
 * Opens SplashScreen for every broadcast this receiver gets, logging a boot message;
 * FLAG_ACTIVITY_NEW_TASK is required because the start comes from a receiver context, not an
 * activity.
 */
package com.fenletor.gokds.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StartupIntentReceiver extends BroadcastReceiver {
	private static final String TAG = StartupIntentReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.d(TAG, "onReceive on boot!");

    	Intent myStarterIntent = new Intent(context, SplashScreen.class);
    	myStarterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(myStarterIntent);
    }
}
