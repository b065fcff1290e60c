/*
 * Receives push broadcasts and retargets each intent at GcmIntentService by package and class
 * name. It then passes the intent to that service's enqueueWork so the work runs as a queued job
 * instead of inside the receiver.
 */
package com.synetia.mc.API;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("", "GCMBroadcastReceiver onReceive triggered. Sent to=" + context.getPackageName() + ", " + GcmIntentService.class.getName());

        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        GcmIntentService.enqueueWork(context, (intent.setComponent(comp)));
    }
}
