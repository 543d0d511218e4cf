/*
 * The agent's persistent presence: one ongoing, low-importance notification telling that the
 * agent is active and how many items wait in the offline outbox. It does no network work; the
 * watchdog job (TbxUemJobService) does the check-ins.
 */
package br.com.renvetro.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class TbxUemForegroundService extends Service {

    public static final String CHANNEL_ID = "tbx_uem_agent_status";
    public static final int NOTIFICATION_ID = 2601;

    /** Starts the service, or makes a running one refresh its notification. */
    public static void startOrRefresh(Context ctx) {
        try {
            Intent intent = new Intent(ctx, TbxUemForegroundService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }
        } catch (Exception ignored) {
            // Background-start restrictions: the watchdog tries again on its next run.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildStatusNotification());
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification buildStatusNotification() {
        int pending = new TbxOfflineStoreDb(this).countOutbox();
        String text = pending > 0
                ? "Agente UEM ativo • " + pending + " item(ns) na fila offline"
                : "Agente UEM ativo • fila offline vazia";

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Status do Agente UEM", NotificationManager.IMPORTANCE_LOW));
            }
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        PendingIntent pi = PendingIntent.getActivity(this, 11, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        return builder.setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setContentTitle("TBX Cloud • Protecao ativa")
                .setContentText(text)
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
    }
}
