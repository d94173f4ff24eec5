/*
 * Foreground service that keeps the app running during an import and mirrors the current
 * IsoImport's progress in an ongoing notification. start() launches it, and onStartCommand()
 * enters the foreground at once and starts a one-second tick on the main thread. tick() rebuilds
 * the notification from IsoImport.current() until the import is finished or gone, then removes the
 * notification and stops the service.
 */
package com.zenteto.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Foreground service keeping the process alive during the long disc copy (with
 * the import progress in the notification). Stops itself when the IsoImport
 * is gone or reports a final state.
 */
public final class IsoImportService extends Service {
    private static final String CHANNEL = "iso_import";
    /**
     * The same id is used for startForeground and the later notify calls, so each update replaces
     * the foreground notification.
     */
    private static final int ID = 13;

    private final Handler handler = new Handler(Looper.getMainLooper());

    static void start(Context context) {
        // startForegroundService requires the service to call startForeground promptly, which
        // onStartCommand does on every start.
        context.startForegroundService(
            new Intent(context, IsoImportService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // The channel is created only once; low importance keeps the repeated progress updates
        // silent.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                "Game import", NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = build(IsoImport.current());
        // From API 29 on, the foreground service type is passed explicitly as data sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(ID, notification);
        }
        // Pending ticks are cleared first, so a repeated start does not run two update loops.
        handler.removeCallbacksAndMessages(null);
        handler.post(this::tick);
        // Not sticky: the service is not restarted after a process death.
        return Service.START_NOT_STICKY;
    }

    private void tick() {
        IsoImport importer = IsoImport.current();
        // Stops on the first tick that finds no import or an import in a final state.
        if (importer == null || importer.finished()) {
            // Nothing left to report: remove the notification and stop.
            stopForeground(true);
            stopSelf();
            return;
        }
        getSystemService(NotificationManager.class).notify(ID,
            build(importer));
        handler.postDelayed(this::tick, 1000);
    }

    private Notification build(IsoImport importer) {
        Notification.Builder b = new Notification.Builder(this, CHANNEL);
        // Example: 3e9 of 12e9 bytes gives 25; a missing import or a zero total gives 0 instead of
        // dividing by zero.
        int percent = importer == null || importer.totalBytes <= 0 ? 0
            : (int) (importer.doneBytes * 100 / importer.totalBytes);
        PendingIntent open = PendingIntent.getActivity(this, 0,
            new Intent(this, GameFolderActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        return b.setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(importer != null
                && importer.kind == IsoImport.Kind.DLC
                ? "Importing disc 2 (DLC)"
                : "Importing disc 1 (game)")
            .setContentText(importer == null ? "" :
                IsoImport.gigabytes(importer.doneBytes) + " of "
                + IsoImport.gigabytes(importer.totalBytes))
            .setProgress(100, percent, importer == null)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .build();
    }

    @Override
    public void onDestroy() {
        // Drops the pending tick so it cannot run after the service is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
