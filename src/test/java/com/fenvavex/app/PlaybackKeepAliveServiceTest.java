/*
 * Checks the media panel PlaybackKeepAliveService builds and that its buttons reach the page.
 * Robolectric does not run services that an activity starts, so the tests capture the start
 * intents and feed them by hand to a service built here, then read its last foreground
 * notification. The first test goes end to end through MainActivity's bridge and broadcast
 * receiver; the second uses hand-made update intents to check which controls appear.
 */
package com.fenvavex.app;

import static com.fenvavex.app.MainActivityTest.page;
import static com.fenvavex.app.MainActivityTest.report;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class PlaybackKeepAliveServiceTest {
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    private static Notification panel(Intent... intents) {
        // create() runs onCreate, which sets up the session buildMediaPanel needs before any start
        // command.
        PlaybackKeepAliveService service = Robolectric.buildService(PlaybackKeepAliveService.class).create().get();
        // Intents are applied in order, so the panel reflects the last UPDATE_MEDIA among them.
        for (Intent intent : intents) service.onStartCommand(intent, 0, 1);
        return shadowOf(service).getLastForegroundNotification();
    }

    private static List<String> controls(Notification panel) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : panel.actions) titles.add(action.title.toString());
        return titles;
    }

    @Test
    public void thePanelShowsTheTrackAndItsControlsPressThePage() throws Exception {
        WebView web = MainActivityTest.webViewOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        page(web, "setPlaybackActive", true);
        report(web, 5_000L);
        // The first started intent is the plain keep-alive start from setPlaybackActive; the
        // second is the update from report.
        Intent start = app.getNextStartedService();
        Intent update = app.getNextStartedService();
        assertEquals("com.fenvavex.app.action.UPDATE_MEDIA", update.getAction());

        Notification shown = panel(start, update);
        assertEquals("Night Drive", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ava Lune", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(List.of("Previous", "Pause", "Next", "Loop: on", "Non-stop: off", "Share"), controls(shown));

        // Action 2 is Next; its PendingIntent broadcasts MEDIA_COMMAND, and the activity's
        // receiver turns it into a script for the page, run once the looper idles.
        shown.actions[2].actionIntent.send();
        MainActivityTest.idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("(() => {const command='next';"));
    }

    @Test
    public void favoriteIsOfferedOnlyToASignedInListener() {
        Intent update = new Intent("com.fenvavex.app.action.UPDATE_MEDIA").putExtra("title", "Night Drive");
        // With playing absent the button reads Play, and without logged_in there is no favorite
        // control.
        assertEquals(List.of("Previous", "Play", "Next", "Loop: off", "Non-stop: off", "Share"),
            controls(panel(update)));
        update.putExtra("logged_in", true).putExtra("favorite", true);
        // Signed in, favorite takes index 3, ahead of loop.
        assertEquals("Favorite: on", controls(panel(update)).get(3));
    }
}
