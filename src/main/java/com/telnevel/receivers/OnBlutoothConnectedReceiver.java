/*
 * Starts RingerVibrateService when getInstance reports none running, then asks that service to
 * schedule its alarm via the system AlarmManager.
 */
package com.telnevel.receivers;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telnevel.phoneandpebblefinder.RingerVibrateService;

public class OnBlutoothConnectedReceiver extends BroadcastReceiver {
    public OnBlutoothConnectedReceiver() {
    }

    /**
     * The intent is never read, so any delivered broadcast does the same work.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        //set alarm
        if (RingerVibrateService.getInstance() == null) {
            Intent startServiceIntent = new Intent(context, RingerVibrateService.class);
            context.startService(startServiceIntent);
        }

        // Any Exception or Error thrown while scheduling is swallowed, so the receiver always
        // returns normally.
        try {
            RingerVibrateService.setAlarm(context, (AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        } catch (Exception | Error e) {
            // failures while scheduling the alarm are ignored
        }
    }
}
