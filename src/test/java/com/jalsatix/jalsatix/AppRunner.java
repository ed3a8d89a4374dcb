package com.jalsatix.jalsatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app's start here, with Robolectric as the host: ./start runs it against the ntfy stand-in
 * of stubs/, with -Dntfy.url (the topic's stream) and -Drun.seconds. Its name keeps it out of the
 * default test run. It does only the host's and the user's part and prints what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(NtfyService.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(NtfyService.KEY_TOPIC_URL, System.getProperty("ntfy.url")).commit();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        // The app opened the permission dialog, and the user taps Allow.
        shadowOf(main).getNextStartedActivity();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Robolectric.buildService(NtfyService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        TextView countdown = main.findViewById(R.id.tv_countdown);
        WebActivity web = null;
        String shown = "";
        long end = System.currentTimeMillis() + Long.getLong("run.seconds", 60) * 1000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String screen = web == null ? "countdown: " + countdown.getText() : notifications(web);
            if (!screen.equals(shown)) {
                System.out.println(screen);
                shown = screen;
            }
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null) {
                web = Robolectric.buildActivity(WebActivity.class, next).setup().get();
                WebView webView = web.findViewById(R.id.webview);
                System.out.println("web page: " + shadowOf(webView).getLastLoadedUrl());
                web.findViewById(R.id.navigation_notifications).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private static String notifications(WebActivity web) {
        TextView empty = web.findViewById(R.id.tv_empty);
        if (empty.getVisibility() == View.VISIBLE) {
            return "notifications: " + empty.getText();
        }
        return "notifications:\n  " + String.join("\n  ", rows(web));
    }

    /** The shown notification rows, top first, as "title | message | time". */
    static List<String> rows(WebActivity web) {
        RecyclerView list = web.findViewById(R.id.recycler_view_notifications);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.tv_title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.tv_message)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.tv_time)).getText());
        }
        return rows;
    }
}
