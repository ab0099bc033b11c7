/*
 * Handles notification broadcasts. It first cancels the notification whose id arrives in the TYPE
 * extra. A click action then opens MainActivity with NOTIFI set to ALERT.
 */
package com.bradavan.tibeibao.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bradavan.tibeibao.activity.MainActivity;
import com.bradavan.tibeibao.cons.Cons;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    public static final int ALERT = 1; //预警
    public static final String TYPE = "TYPE";


    public static final String NOTIFI = "NOTIFI";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // With -1 as the default, no cancel happens when the extra is absent.
        int type = intent.getIntExtra(TYPE, -1);
        if (type != -1) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(type);
        }

        if (action.equals(Cons.NOTIFICATION_CLICKED)) {
            Intent alert = new Intent(context, MainActivity.class);
            alert.putExtra(NOTIFI, ALERT);
            // Required because the activity is started from a receiver context rather than an
            // Activity.
            alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(alert);
        }

        if (action.equals(Cons.NOTIFICATION_CANCELLED)) {
        }

    }

}
