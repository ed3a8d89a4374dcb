package com.jalsatix.jalsatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationRepositoryTest {

    @Test
    public void keepsNewestFirstAtMostFiftyAndMissingLinkAsNull() {
        NotificationRepository repository = new NotificationRepository(RuntimeEnvironment.getApplication());
        assertEquals(0, repository.getNotifications().size());
        for (int i = 0; i < 51; i++) {
            repository.saveNotification(new NotificationModel("t" + i, "m" + i, i, i % 2 == 0 ? null : "https://example.com/" + i));
        }
        List<NotificationModel> saved = new NotificationRepository(RuntimeEnvironment.getApplication()).getNotifications();
        assertEquals(50, saved.size());
        assertEquals("t50", saved.get(0).getTitle());
        assertEquals(50L, saved.get(0).getTimestamp());
        assertNull(saved.get(0).getClickAction());
        assertEquals("https://example.com/49", saved.get(1).getClickAction());
        assertEquals("m1", saved.get(49).getMessage());
    }
}
