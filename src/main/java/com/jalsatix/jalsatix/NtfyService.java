/*
 * Runs as a foreground service that holds one long-lived HTTP GET to an ntfy topic's JSON stream
 * and reads it line by line on a single background thread. Each line whose event is message
 * becomes a system notification, a saved NotificationModel and a local NEW_NOTIFICATION_RECEIVED
 * broadcast, in that order. A closed stream, a bad response or an error leads to a five-second
 * wait and a new attempt queued on the same thread. The isRunning flag, set in onStartCommand and
 * cleared in onDestroy, gates the read loop and every retry.
 */
package com.jalsatix.jalsatix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

public class NtfyService extends Service {
    private static final String TAG = "NtfyService";
    /**
     * ntfy's /json endpoint streams one JSON object per line, which the read loop consumes.
     */
    private static final String NTFY_TOPIC_URL = "https://ntfy.sh/YOUR_NTFY_TOPIC/json";
    // Setting that points the service at another topic URL; NTFY_TOPIC_URL while it is unset.
    static final String PREF_NAME = "ntfy_pref";
    static final String KEY_TOPIC_URL = "topic_url";
    /**
     * Shared by the foreground notification and every message notification, so both follow the
     * channel made in createNotificationChannel.
     */
    private static final String CHANNEL_ID = "NtfyChannel";
    /**
     * A fixed id makes repeated startForeground calls replace the same notification.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 1001;

    /**
     * With a single thread, at most one stream attempt runs at a time, and a queued retry starts
     * only after the current attempt returns.
     */
    private ExecutorService executorService;
    /**
     * Guards against extra start commands opening a second stream.
     */
    private boolean isRunning = false;
    private NotificationRepository repository;

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before onStartCommand posts the foreground notification.
        createNotificationChannel();
        executorService = Executors.newSingleThreadExecutor();
        repository = new NotificationRepository(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Done on every start command, since a service started with startForegroundService must
        // call startForeground promptly.
        startForeground(FOREGROUND_NOTIFICATION_ID, createForegroundNotification());
        if (!isRunning) {
            isRunning = true;
            executorService.execute(this::listenToNtfyStream);
        }
        // START_STICKY asks the system to recreate the service after killing it; the restart may
        // pass a null intent, which this method never reads.
        return START_STICKY;
    }

    private void listenToNtfyStream() {
        HttpURLConnection connection = null;
        try {
            // The topic URL acts as an access secret, so it is not logged
            Log.d(TAG, "Connecting to ntfy stream");
            // Read on every attempt, so a changed URL setting applies at the next reconnect.
            URL url = new URL(getSharedPreferences(PREF_NAME, MODE_PRIVATE).getString(KEY_TOPIC_URL, NTFY_TOPIC_URL));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // A read timeout of 0 means no timeout, so an idle stream blocks in readLine instead
            // of failing.
            connection.setReadTimeout(0); // Read continuously
            // A connection that takes longer than 10 s throws, and the catch below turns that into
            // a retry.
            connection.setConnectTimeout(10000);

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                String line;
                // isRunning is checked only between lines; a null line means the server closed the
                // stream, and the service reconnects.
                while (isRunning && (line = reader.readLine()) != null) {
                    if (!line.trim().isEmpty()) {
                        processNtfyMessage(line);
                    }
                }
                // Also reached when isRunning has turned false, in which case retryConnection
                // returns at once.
                retryConnection();
            } else {
                Log.e(TAG, "Failed to connect. Response code: " + responseCode);
                // On a closed stream, a non-200 response or any exception, the retry waits 5 s and
                // queues a new attempt on this same executor thread, once this one has disconnected.
                retryConnection();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in ntfy stream", e);
            retryConnection();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void retryConnection() {
        // Stops the cycle once onDestroy has cleared isRunning.
        if (!isRunning) return;
        try {
            Thread.sleep(5000); // Wait 5 seconds before retrying
            // Queued, not called, so that attempts don't nest; after onDestroy's shutdownNow the
            // executor refuses it, which ends the cycle too.
            executorService.execute(this::listenToNtfyStream);
        } catch (InterruptedException | RejectedExecutionException e) {
            // Restores the interrupt status that catching InterruptedException clears; no new
            // attempt is queued, so the stream stays closed.
            Thread.currentThread().interrupt();
        }
    }

    private void processNtfyMessage(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            // Lines whose event is anything else are ignored.
            if ("message".equals(json.optString("event"))) {
                String messageBody = json.optString("message");
                String title = json.optString("title", "New Notification");
                // The arrival time on the device is stored, not any time field from the message.
                long time = System.currentTimeMillis();
                // The link comes from click, or else from the attachment url; if neither exists it
                // stays empty, which later steps treat as no link.
                String clickUrl = json.optString("click");
                if (TextUtils.isEmpty(clickUrl)) {
                    JSONObject attachment = json.optJSONObject("attachment");
                    if (attachment != null) {
                        clickUrl = attachment.optString("url");
                    }
                }
                
                // Show system notification
                showNotification(title, messageBody, clickUrl);
                
                // Save to local repository
                NotificationModel model = new NotificationModel(title, messageBody, time, clickUrl);
                // Saved before the broadcast, so the fragment's reload, which rereads the
                // repository, already finds this message.
                repository.saveNotification(model);
                
                // Broadcast to update UI if app is in foreground
                Intent intent = new Intent("NEW_NOTIFICATION_RECEIVED");
                // Delivered only within this app process; NotificationsFragment listens for it
                // while its view exists.
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        } catch (Exception e) {
            // A bad line is logged and dropped, and the read loop goes on with the next line.
            Log.e(TAG, "Error parsing JSON", e);
        }
    }

    private void showNotification(String title, String messageBody, String clickUrl) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        Intent intent = new Intent(this, WebActivity.class);
        // CLEAR_TOP clears the activities above an existing WebActivity in the task instead of
        // stacking another one on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Serves as both the notification id and the PendingIntent request code, so each message
        // gets its own notification and its own PendingIntent; with a shared code,
        // FLAG_UPDATE_CURRENT would overwrite an earlier notification's extras.
        int notificationId = (int) System.currentTimeMillis();
        
        // 如果有链接，在应用内打开链接
        if (!TextUtils.isEmpty(clickUrl)) {
            intent.putExtra("navigate_to", "web");
            intent.putExtra("url", clickUrl);
            intent.putExtra("click_action", clickUrl);
        } else {
            // 纯文本消息，打开通知页面
            intent.putExtra("navigate_to", "notifications");
        }
        
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        
        // 如果有链接，添加可选的"查看链接"操作
        if (!TextUtils.isEmpty(clickUrl)) {
            // The action reuses the content PendingIntent, so it opens the same link as tapping
            // the notification.
            builder.addAction(R.drawable.ic_web, "查看链接", pendingIntent);
        }

        notificationManager.notify(notificationId, builder.build());
    }

    private Notification createForegroundNotification() {
        Intent intent = new Intent(this, WebActivity.class);
        // Opens WebActivity with no extras when the foreground notification is tapped.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("消息服务运行中")
                .setContentText("正在监听消息推送...")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pendingIntent)
                .build();
    }

    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Ntfy Notifications", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Notifications from ntfy.sh");
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so the read loop stops after its current line and retryConnection queues
        // nothing more; shutdownNow then interrupts the worker, e.g. during the five-second sleep,
        // and rejects new tasks.
        isRunning = false;
        if (executorService != null) {
            executorService.shutdownNow();
        }
        super.onDestroy();
    }
}
