/*
 * Starts the proximity service on every broadcast it receives; the intent's action is never
 * checked.
 */
package ru.selvetix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        HippoService.startHippoService(context);
    }
}
