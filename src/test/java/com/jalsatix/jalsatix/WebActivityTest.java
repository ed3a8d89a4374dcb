package com.jalsatix.jalsatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationRepository repository = new NotificationRepository(app);

    private WebActivity openNotifications() {
        Intent intent = new Intent(app, WebActivity.class).putExtra("navigate_to", "notifications");
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    private String clipboardText() {
        return app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void noExtrasOpenHomePageAndNavigationSwitchesTabs() {
        WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        View container = activity.findViewById(R.id.fragment_container);
        assertEquals("https://YOUR_HOME_PAGE/", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, container.getVisibility());

        activity.findViewById(R.id.navigation_notifications).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());
        activity.findViewById(R.id.navigation_web).performClick();
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void historyShowsNewestFirstAndReloadsOnBroadcast() {
        WebActivity activity = openNotifications();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.recycler_view_notifications).getVisibility());

        repository.saveNotification(new NotificationModel("first", "one", 0L));
        repository.saveNotification(new NotificationModel("second", "two", 1000L));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("NEW_NOTIFICATION_RECEIVED"));
        shadowOf(Looper.getMainLooper()).idle();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_empty).getVisibility());
        assertEquals(List.of("second | two | " + format.format(new Date(1000L)),
                "first | one | " + format.format(new Date(0L))), AppRunner.rows(activity));
    }

    @Test
    public void tapCopiesAndOpensLinkWhileLongPressOnlyCopies() {
        repository.saveNotification(new NotificationModel("plain", "no link", 0L, ""));
        repository.saveNotification(new NotificationModel("linked", "with link", 0L, "https://example.com/a"));
        WebActivity activity = openNotifications();
        RecyclerView list = activity.findViewById(R.id.recycler_view_notifications);

        list.getChildAt(0).performLongClick();
        assertEquals("with link", clipboardText());
        assertNull(shadowOf(activity).getNextStartedActivity());

        list.getChildAt(1).performClick();
        assertEquals("no link", clipboardText());
        assertEquals("消息已复制到剪贴板", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        list.getChildAt(0).performClick();
        assertEquals("with link", clipboardText());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://example.com/a", opened.getStringExtra("url"));
    }
}
