package com.dorlario.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.server.AlarmPlayer;
import app.server.AlarmScheduler;
import app.server.HttpServer;
import app.server.PlaybackTicker;
import app.server.ScheduleStore;

/**
 * Foreground service that keeps the bells running: it loads the data, serves the API and the web
 * panel on port 8080 and checks the schedule several times a second.
 */
public final class DorlaRioService extends Service {
    public static final String CHANNEL_ID = "dorlario_service";
    public static volatile boolean running;
    public HttpServer server;

    @Override
    public void onCreate() {
        super.onCreate();
        // Android stops a service started with startForegroundService that does not call
        // startForeground promptly.
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Timbres y megafonía", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Timbres activos. Panel web en el puerto 8080.")
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(1, notification);
        }
        ScheduleStore.init(getApplicationContext());
        server = new HttpServer(getApplicationContext());
        try {
            server.start();
        } catch (IOException e) {
            // The bells keep running without the panel, for example when the port is taken.
            Log.e("DorlaRioService", "HTTP server not started", e);
        }
        AlarmScheduler.scheduledTask = AlarmScheduler.executor.scheduleAtFixedRate(new PlaybackTicker(1), 0L, 250L, TimeUnit.MILLISECONDS);
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        if (AlarmScheduler.scheduledTask != null) AlarmScheduler.scheduledTask.cancel(false);
        AlarmScheduler.scheduledTask = null;
        server.stop();
        AlarmPlayer.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
