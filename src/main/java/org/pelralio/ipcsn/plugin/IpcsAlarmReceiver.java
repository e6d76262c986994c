package org.pelralio.ipcsn.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives every AlarmManager intent of the plug-in and hands it to ipcsnotification.handleAlarm,
 * which routes it.
 */
public class IpcsAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ipcsnotification.isActive()) ipcsnotification.setContext(context.getApplicationContext());
        ipcsnotification.handleAlarm("timeout", context, intent);
    }
}
