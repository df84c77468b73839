/*
 * Receives a broadcast and only fetches the current Calendar; it shows nothing and changes no
 * state.
 */
package com.dramerex.flag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class FlagNotification extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        Calendar calendar = Calendar.getInstance();
    }
}
