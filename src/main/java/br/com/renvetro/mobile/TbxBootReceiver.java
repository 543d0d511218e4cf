/*
 * On any received broadcast, schedules the watchdog job and then starts or refreshes the
 * foreground service. The intent's action is never inspected.
 */
package br.com.renvetro.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TbxBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Agenda JobScheduler watchdog
        TbxUemJobService.scheduleWatchdog(context);
        // Inicia Foreground Service
        TbxUemForegroundService.startOrRefresh(context);
    }
}
