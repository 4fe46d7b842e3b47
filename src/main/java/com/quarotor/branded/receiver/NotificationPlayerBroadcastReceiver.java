/*
 * Turns lock-screen notification broadcasts into commands for the live stream service. A stop
 * broadcast starts StreamService with the stop action, and a play broadcast starts it with the
 * play action; each is then logged as a player event tagged "lock screen".
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // A null context or intent leaves nothing to forward, so the broadcast is dropped.
        if (context == null || intent == null) {
            return;
        }

        if (intent.getAction().equals("com.quarotor.khak981.BROADCAST_PLAYER_STOP")) {
            Intent serviceIntent = new Intent(context, StreamService.class);
            serviceIntent.setAction("com.quarotor.khak981.ACTION_PLAYER_STOP");
            // startForegroundService delivers the command even when the service is not yet
            // running.
            ContextCompat.startForegroundService(context, serviceIntent);
            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
        } else if (intent.getAction().equals("com.quarotor.khak981.BROADCAST_PLAYER_PLAY")) {
            Intent serviceIntent = new Intent(context, StreamService.class);
            serviceIntent.setAction("com.quarotor.khak981.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(context, serviceIntent);
            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
        }
    }
}
