package com.jalsatix.jalsatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs NtfyService against the ntfy stand-in of stubs/, started on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class NtfyServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> stubOutput = new LinkedBlockingQueue<>();
    private final AtomicInteger broadcasts = new AtomicInteger();
    private Process stub;
    private String port;
    private ServiceController<NtfyService> service;

    @Before
    public void startStubAndService() throws Exception {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.incrementAndGet();
            }
        }, new IntentFilter("NEW_NOTIFICATION_RECEIVED"));
        startStub("0");
        port = awaitStub("listening ").substring("listening ".length());
        startService("http://127.0.0.1:" + port + "/jalsatix/json");
        awaitStub("subscribed jalsatix");
    }

    @After
    public void stop() {
        service.destroy();
        stub.destroy();
    }

    private void startStub(String port) throws Exception {
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/NtfyServer.java", port)
                .redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        new Thread(() -> output.lines().forEach(stubOutput::add)).start();
    }

    private String awaitStub(String prefix) throws InterruptedException {
        String line;
        do {
            line = stubOutput.poll(30, TimeUnit.SECONDS);
            assertNotNull("stand-in printed no " + prefix, line);
        } while (!line.startsWith(prefix));
        return line;
    }

    /** Starts the service as Android does after MainActivity's startForegroundService. */
    private void startService(String topicUrl) {
        app.getSharedPreferences(NtfyService.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(NtfyService.KEY_TOPIC_URL, topicUrl).commit();
        service = Robolectric.buildService(NtfyService.class, new Intent(app, NtfyService.class))
                .create().startCommand(0, 1);
    }

    private void publish(String message, String... headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/jalsatix").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        connection.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());
    }

    /**
     * Lets the main looper run until the count-th NEW_NOTIFICATION_RECEIVED broadcast, which the
     * service sends after saving, and returns the system notification whose text is message.
     */
    private Notification awaitMessage(int count, String message) throws InterruptedException {
        for (int i = 0; i < 600 && broadcasts.get() < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, broadcasts.get());
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (message.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return notification;
            }
        }
        throw new AssertionError("no notification " + message);
    }

    private static Intent contentIntent(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void linkMessageBecomesNotificationHistoryAndBroadcast() throws Exception {
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        publish("你好", "Title", "标题", "Click", "https://example.com/a");
        Notification notification = awaitMessage(1, "你好");
        assertEquals("标题", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("查看链接", notification.actions[0].title);
        Intent intent = contentIntent(notification);
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("web", intent.getStringExtra("navigate_to"));
        assertEquals("https://example.com/a", intent.getStringExtra("url"));

        List<NotificationModel> history = new NotificationRepository(app).getNotifications();
        assertEquals(1, history.size());
        assertEquals("标题", history.get(0).getTitle());
        assertEquals("你好", history.get(0).getMessage());
        assertEquals("https://example.com/a", history.get(0).getClickAction());

        // Tapping the notification opens the link in the app.
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("https://example.com/a", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void plainMessageOpensNotificationsAndAttachmentStandsInForClick() throws Exception {
        publish("plain");
        Notification plain = awaitMessage(1, "plain");
        assertEquals("New Notification", plain.extras.getString(Notification.EXTRA_TITLE));
        assertNull(plain.actions);
        assertEquals("notifications", contentIntent(plain).getStringExtra("navigate_to"));
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, contentIntent(plain)).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recycler_view_notifications).getVisibility());

        publish("file", "Attach", "https://example.com/f.png");
        assertEquals("https://example.com/f.png", contentIntent(awaitMessage(2, "file")).getStringExtra("url"));
        assertEquals("https://example.com/f.png", new NotificationRepository(app).getNotifications().get(0).getClickAction());
    }

    @Test
    public void reconnectsWhenStreamCloses() throws Exception {
        stub.destroy();
        stub.waitFor();
        startStub(port);
        awaitStub("subscribed jalsatix");
        publish("again");
        awaitMessage(1, "again");
        // Each reconnect starts afresh on the executor rather than inside the last attempt.
        assertEquals(1, Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .filter(frame -> frame.getMethodName().equals("listenToNtfyStream")).count());
    }

    @Test
    public void skipsMalformedLinesAndOtherEventsAndReconnectsAfterStreamEnds() throws Exception {
        service.destroy();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(("not json\n{\"event\":\"keepalive\"}\n\n"
                        + "{\"event\":\"message\",\"message\":\"after\"}\n").getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        try {
            startService("http://127.0.0.1:" + server.getAddress().getPort() + "/t/json");
            awaitMessage(1, "after");
            assertEquals(1, new NotificationRepository(app).getNotifications().size());
            // The server ended the response; the service connects again and reads it anew.
            awaitMessage(2, "after");
        } finally {
            server.stop(0);
        }
    }
}
