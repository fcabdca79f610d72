/*
 * Turns an AlarmManager alarm into a timeout callback. Constructing it with a Context registers it
 * for a custom broadcast action. setTimeout schedules a one-shot alarm that broadcasts that
 * action, and onReceive forwards the broadcast to the listener. stop cancels the alarm and
 * unregisters. Callers construct it, attach a listener, call setTimeout, and call stop when their
 * work ends.
 */
package com.fenletor.gokds.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.Calendar;

public class ExecuteTimeoutReceiver extends BroadcastReceiver {

    ////////////////////////////////////////////////////////////////////////////////////
    //region [Finals]
    ////////////////////////////////////////////////////////////////////////////////////

    private static final String TAG = ExecuteTimeoutReceiver.class.getSimpleName();

    public static final String TIMEOUT_ACTION = "com.fenletor.gomenu.TIMEOUT";
    /**
     * 5 * 60 * 1000 = 300,000 ms, which is five minutes.
     */
    private static final long DEF_TIMEOUT = 5 * 60 * 1000;

    //endregion

    ////////////////////////////////////////////////////////////////////////////////////
    //region [Construction]
    ////////////////////////////////////////////////////////////////////////////////////

    private Context mContext;

    /**
     * Leaves the Context and AlarmManager null; the timer methods need the Context constructor.
     */
    public ExecuteTimeoutReceiver(){}

    public ExecuteTimeoutReceiver(Context context) {
        mContext = context;

        // Cached so that setTimeout and stop reuse the same AlarmManager.
        am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        // Registered at runtime, so only this instance receives the action and forwards it to its
        // own listener.
        context.registerReceiver(this, new IntentFilter(TIMEOUT_ACTION));
    }

    //endregion

    ////////////////////////////////////////////////////////////////////////////////////
    //region [BroadcastReceiver]
    ////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "timeout!");

        // With no listener attached, a timeout is only logged.
        if (mOnTimeoutListener != null) {
            mOnTimeoutListener.onTimeout();
        }
    }

    //endregion

    ////////////////////////////////////////////////////////////////////////////////////
    //region [setExecuteTimeout]
    ////////////////////////////////////////////////////////////////////////////////////

    public void setTimeout() {
        setTimeout(DEF_TIMEOUT);
    }

    /**
     * Null until the first setTimeout; stop uses it to tell whether there is an alarm to cancel.
     */
    PendingIntent pi;
    AlarmManager am;

    public void setTimeout(long timeout) {
        Calendar when = Calendar.getInstance();

        // An alarm set before is replaced, not left to fire.
        if (pi != null)
            am.cancel(pi);
        // The request code is the current time in milliseconds cast to int. The PendingIntent
        // broadcasts the timeout action when the alarm fires.
        pi = PendingIntent.getBroadcast(mContext, (int)when.getTimeInMillis(), new Intent(TIMEOUT_ACTION), 0);

        // Wall-clock alarm that wakes the device.
        am.set(AlarmManager.RTC_WAKEUP, when.getTimeInMillis() + timeout, pi);

        Log.d(TAG, String.format("if execution not finish within %1$dms, system will stop the current execution!", timeout));
    }

    //endregion

    ////////////////////////////////////////////////////////////////////////////////////
    //region [stopTimeoutCount]
    ////////////////////////////////////////////////////////////////////////////////////

    public void stop() {
        try {
            // With pi null, setTimeout never ran and there is no alarm to cancel. A second call's
            // unregister throws and is swallowed, so repeated calls do nothing.
            if (pi != null) {
                Log.d(TAG, "stop count time out");

                am.cancel(pi);
            }
            // Unregisters even when no alarm was set, so the receiver is always detached after the
            // first call.
            mContext.unregisterReceiver(this);
        } catch(Exception e) {

        }
    }

    //endregion

    ////////////////////////////////////////////////////////////////////////////////////
    //region [Timeout listener]
    ////////////////////////////////////////////////////////////////////////////////////

    private OnTimeoutListener mOnTimeoutListener;

    public interface OnTimeoutListener {
        void onTimeout();
    }

    /**
     * Must be set before the alarm fires, or the timeout only logs.
     */
    public void setOnTimeoutListener(OnTimeoutListener onTimeoutListener) {
        mOnTimeoutListener = onTimeoutListener;
    }

    //endregion
}
