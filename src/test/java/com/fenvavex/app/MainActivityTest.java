/*
 * Robolectric tests that drive MainActivity through its WebView: each test gets a fully set up
 * activity, reaches the page bridge by reflection, and fires WebViewClient and WebChromeClient
 * callbacks by hand. Because the main looper is paused, helpers such as page and idle drain it so
 * work posted by the activity has run before assertions. The recording shadow keeps every script
 * the activity evaluates, since several injected scripts are checked together. The tests cover the
 * logo cover, state restore, the notification-permission prompt, wake locks and the keep-alive
 * service, throttled media updates, link routing, load errors, the file picker, geolocation, back
 * and teardown.
 */
package com.fenvavex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ScriptRecordingWebView.class)
public class MainActivityTest {
    /**
     * The station origin the activity is expected to load; tests build station paths by appending
     * to it, and PlaybackKeepAliveServiceTest uses it through report.
     */
    static final String RADIO_URL = "https://app-dev.station.example/";

    /** Keeps every script the app runs in the page, not just the last one. */
    @Implements(WebView.class)
    public static class ScriptRecordingWebView extends ShadowWebView {
        /**
         * One list per WebView shadow, read through Shadow.extract in scripts(); the stock shadow
         * exposes only the latest script.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calling super keeps the stock last-script and last-callback bookkeeping that other
            // tests read.
            super.evaluateJavascript(script, callback);
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ViewGroup screen;
    private WebView web;

    @Before
    public void start() {
        // setup() runs the activity through create, start, resume and visible, so the view tree
        // and the permission dialog already exist when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The activity's root layout: child 0 is the WebView and, while the logo is showing, a
        // second child covers it, which is why tests count children.
        screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) screen.getChildAt(0);
    }

    /**
     * Static and path-based so PlaybackKeepAliveServiceTest can find the WebView of an activity it
     * builds itself.
     */
    static WebView webViewOf(Activity activity) {
        return (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
            .getChildAt(0)).getChildAt(0);
    }

    static void idle() {
        // Runs everything already due on the paused main looper, such as work the bridge posts to
        // the UI thread, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Calls the RadioPower object as the page's script does.
    static Object page(WebView web, String method, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("RadioPower");
        for (Method candidate : bridge.getClass().getMethods()) {
            if (!candidate.getName().equals(method)) continue;
            // Lets invoke work even when the bridge's class is not public.
            candidate.setAccessible(true);
            Object result = candidate.invoke(bridge, args);
            idle();
            return result;
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * Reports one fixed track at the given position with a 180 000 ms duration;
     * PlaybackKeepAliveServiceTest shows these flags come out as playing, loop on, non-stop off
     * and no favorite control.
     */
    static void report(WebView web, long positionMs) throws Exception {
        page(web, "updateMedia", "Night Drive", "Ava Lune", "Roads", RADIO_URL + "cover.jpg",
            RADIO_URL + "?t=7", positionMs, 180_000L, true, false, false, true, false);
    }

    private WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    private List<String> scripts() {
        return ((ScriptRecordingWebView) Shadow.extract(web)).scripts;
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and main-frame flag vary between requests; the rest is fixed at a
        // gesture-driven GET with no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static final WebResourceError OFFLINE = new WebResourceError() {
        @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        @Override public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; }
    };

    /**
     * Reads a private MainActivity field by name, so renaming the field breaks these tests at run
     * time, not at compile time.
     */
    private PowerManager.WakeLock wakeLock(String field) {
        return ReflectionHelpers.getField(activity, field);
    }

    @Test
    public void startLoadsTheStationBehindTheLogoUntilThePageCommits() {
        SharedPreferences migrations = activity.getSharedPreferences("wrapper_migrations", Context.MODE_PRIVATE);
        // Both one-time migration flags are set by the first start.
        assertTrue(migrations.getBoolean("legacy_web_storage_cleared_v1", false));
        assertTrue(migrations.getBoolean("club_signin_session_reset_v4", false));
        assertEquals(RADIO_URL, shadowOf(web).getLastLoadedUrl());
        assertEquals(Color.rgb(8, 8, 8), ((ColorDrawable) screen.getBackground()).getColor());
        assertEquals(2, screen.getChildCount());
        // The page starts fully transparent behind the logo.
        assertEquals(0f, web.getAlpha(), 0f);

        client().onPageCommitVisible(web, RADIO_URL);
        // After the page commits, 300 ms of looper time is enough for the cover to be removed and
        // the page to reach full opacity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, screen.getChildCount());
        assertEquals(1f, web.getAlpha(), 0f);
    }

    @Test
    public void theLogoGoesOnIndexReadyOrAfterThreeAndAHalfSeconds() throws Exception {
        // Still covered at 3 000 ms but gone by 3 800 ms, which brackets the fallback timeout in
        // the test's name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(2, screen.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(1, screen.getChildCount());

        // Builds a fresh activity and rebinds the fields, so the second half checks the page's
        // ready signal rather than the timeout.
        start();
        page(web, "reportIndexReady");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, screen.getChildCount());
    }

    @Test
    public void aRecreatedActivityRestoresThePageInsteadOfLoadingAgain() {
        // Two history entries give the saved state something to restore.
        shadowOf(web).pushEntryToHistory(RADIO_URL);
        shadowOf(web).pushEntryToHistory(RADIO_URL + "club");
        controller.recreate();
        WebView restored = webViewOf(controller.get());
        // recreate builds a new activity and therefore a new WebView.
        assertNotEquals(web, restored);
        // Restored history, not a new load of the station's home.
        assertEquals(RADIO_URL + "club", shadowOf(restored).getLastLoadedUrl());
    }

    @Test
    public void notificationPermissionIsExplainedOnceThenAskedFor() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.notification_permission_title),
            shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.notification_permission_not_now),
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Positive leads to the system request for POST_NOTIFICATIONS, made once idle() has run
        // the posted work.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        start();
        // A second activity shows no new dialog, so the answer is remembered beyond the first
        // activity.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void notNowIsRememberedWithoutAsking() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Not now asks nothing of the system, and the choice is remembered just as an accept is.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        start();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void playbackHoldsAWakeLockAndStartsTheServiceOnce() throws Exception {
        PowerManager.WakeLock lock = wakeLock("playbackWakeLock");
        page(web, "setPlaybackActive", true);
        assertTrue(lock.isHeld());
        // The first true starts the keep-alive service alongside taking the lock.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PlaybackKeepAliveService.class.getName(), service.getComponent().getClassName());

        page(web, "setPlaybackActive", false);
        assertFalse(lock.isHeld());
        page(web, "setPlaybackActive", true);
        assertTrue(lock.isHeld());
        // Turning playback off and on again toggles the lock but starts no second service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void mediaUpdatesWaitForPlaybackAndRepeatsInsideNineTenthsOfASecondAreDropped() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        report(web, 5_000L);
        // Reports before playback is active start nothing.
        assertNull(app.getNextStartedService());

        page(web, "setPlaybackActive", true);
        // Drops the keep-alive start so only media updates are counted below.
        app.clearStartedServices();
        report(web, 5_000L);
        report(web, 5_000L);
        report(web, 9_000L);
        // Three reports in under a second give one update: the exact repeat and even the report at
        // 9 000 ms, which differs only in position, are dropped.
        assertEquals(1, app.getAllStartedServices().size());

        // Robolectric's SystemClock.sleep advances the fake clock by a second without waiting,
        // which puts the next report past the 0.9 s window.
        SystemClock.sleep(1_000L);
        report(web, 9_000L);
        assertEquals(2, app.getAllStartedServices().size());
    }

    @Test
    public void screenAwakeKeepsTheScreenOnAndTellsThePage() throws Exception {
        PowerManager.WakeLock lock = wakeLock("screenWakeLock");
        page(web, "setScreenAwake", true);
        assertTrue((Boolean) page(web, "isScreenAwake"));
        // Screen awake acts three ways: the window flag, a wake lock and a DOM event sent to the
        // page.
        assertTrue((activity.getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(lock.isHeld());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(
            "'radio-screen-awake-change',{detail:{enabled:true}}"));

        // The lock is released from outside, as the system might; within 30 s of looper time the
        // activity takes it again.
        lock.release();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(lock.isHeld());

        page(web, "setScreenAwake", false);
        assertFalse((Boolean) page(web, "isScreenAwake"));
        assertEquals(0, activity.getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertFalse(lock.isHeld());
        // Turning it off clears the flag, releases the lock and sends the event with enabled
        // false.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("{detail:{enabled:false}}"));
    }

    @Test
    public void eachFinishedPageGetsTheAppScriptsAndTheScreenAwakeToggle() {
        client().onPageFinished(web, RADIO_URL);
        // The markers are spread over several injected scripts, so all of them are joined instead
        // of reading only the last.
        String all = String.join("\n", scripts());
        for (String marker : new String[] {
            "__radioPowerBridgeInstalled", "radio-screen-awake-control", "__radioEmitterVolumeObserver",
            "MANAGEMENT", "__radioSignInLabelObserver", "__radioClubScrollObserver",
            "is-radio-listening-ready", "__radioLogoutObserver", "__radioDemoNoteObserver"}) {
            assertTrue(marker, all.contains(marker));
        }
        // The toggle's two faces are the app's PNGs, as data URLs.
        assertTrue(all.contains("const ON='data:image/png;base64,iVBORw0KGgo"));
        assertTrue(all.contains("const OFF='data:image/png;base64,iVBORw0KGgo"));
    }

    @Test
    public void retiredListeningStyleAndTestAccessPagesReload() {
        client().onPageFinished(web, RADIO_URL + "?choose-listening-style=1&plan=club");
        // ShadowWebView runs no JavaScript, so the test invokes the callback itself; the reload
        // waits for that callback, then drops the retired parameter and keeps plan.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertEquals(RADIO_URL + "?plan=club", shadowOf(web).getLastLoadedUrl());

        client().onPageFinished(web, RADIO_URL + "club?test-access=1");
        // The test-access page first clears sessionStorage in the page, and only after that script
        // answers does it reload the station's home.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("sessionStorage.removeItem"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertEquals(RADIO_URL, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void stationLinksStayAndOthersOpenOutside() {
        // False keeps station pages and subdomains such as the CDN inside the WebView.
        assertFalse(client().shouldOverrideUrlLoading(web, request(RADIO_URL + "club", true)));
        assertFalse(client().shouldOverrideUrlLoading(web, request("https://cdn.station.example/a.mp3", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Any other host, and the station's own host over plain http, goes to an outside
        // ACTION_VIEW with the exact URL.
        for (String outside : new String[] {"https://elsewhere.example/", "http://app-dev.station.example/"}) {
            assertTrue(client().shouldOverrideUrlLoading(web, request(outside, true)));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(outside, view.getDataString());
        }
        // From here startActivity fails for intents no app resolves; the tel: link still returns
        // true, so that failure is handled without a crash.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client().shouldOverrideUrlLoading(web, request("tel:123", true)));
    }

    @Test
    public void aMainFrameLoadErrorShowsTheOfflinePage() {
        // A main-frame failure replaces the page with offline HTML whose base is the station, and
        // whose Retry link points back to it.
        client().onReceivedError(web, request(RADIO_URL, true), OFFLINE);
        ShadowWebView.LoadDataWithBaseURL offline = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals(RADIO_URL, offline.baseUrl);
        assertTrue(offline.data.contains("<a href=\"" + RADIO_URL + "\""));
        assertTrue(offline.data.contains(">Retry</a>"));
        client().onPageFinished(web, "about:blank"); // the offline page has no history URL
    }

    @Test
    public void subResourceErrorsShowNothingButAMainFrameHttpErrorDoes() {
        // Errors for images and API calls, network or HTTP, are ignored so one failed resource
        // does not blank the page.
        client().onReceivedError(web, request(RADIO_URL + "cover.jpg", false), OFFLINE);
        WebResourceResponse unavailable = new WebResourceResponse(
            "text/html", "utf-8", 503, "Unavailable", Collections.emptyMap(), null);
        client().onReceivedHttpError(web, request(RADIO_URL + "api", false), unavailable);
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());

        // The same 503 on the main frame does show the offline page.
        client().onReceivedHttpError(web, request(RADIO_URL, true), unavailable);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(">Retry</a>"));
    }

    /**
     * Collects whatever the activity hands back through the page's file callback; JUnit builds a
     * new test instance per test, so it starts empty each time.
     */
    private final List<Uri[]> picked = new ArrayList<>();

    private ShadowActivity.IntentForResult openPicker() {
        // True means the activity has taken the callback and will answer it later; null params are
        // accepted.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, picked::add, null));
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void aPickedJpegGoesBackToThePage() {
        ShadowActivity.IntentForResult picker = openPicker();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("image/jpeg", picker.intent.getType());
        Uri photo = Uri.parse("content://media/external/images/1.jpg");
        // The result goes back through the activity's result handling, which passes the picked URI
        // to the callback as a one-element array.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] {photo}, picked.get(0));
    }

    @Test
    public void aCancelledPickerHandsBackNothing() {
        shadowOf(activity).receiveResult(openPicker().intent, Activity.RESULT_CANCELED, null);
        // A cancel still answers the callback exactly once, with null, which WebView needs before
        // the page can open another chooser.
        assertEquals(1, picked.size());
        assertNull(picked.get(0));
    }

    @Test
    public void theStationGetsLocationOnceTheUserAllowsIt() {
        List<String> answers = new ArrayList<>();
        // The callback is held while the activity asks for the location permission, so nothing is
        // answered yet.
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(
            "https://app-dev.station.example", (origin, allow, retain) -> answers.add(origin + " " + allow));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        assertTrue(answers.isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("https://app-dev.station.example true"), answers);
    }

    @Test
    public void otherOriginsAreRefusedWithoutAsking() {
        List<String> answers = new ArrayList<>();
        // Foreign origins, and the station's host over plain http, are refused at once without
        // asking the system.
        for (String origin : new String[] {"https://tracker.example", "http://app-dev.station.example"}) {
            shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(
                origin, (asked, allow, retain) -> answers.add(asked + " " + allow));
        }
        assertEquals(List.of("https://tracker.example false", "http://app-dev.station.example false"), answers);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    private void pressBack() {
        // Down and up are both sent so handling on either event is exercised.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void backGoesBackInThePageThenClosesTheApp() {
        shadowOf(web).pushEntryToHistory(RADIO_URL);
        shadowOf(web).pushEntryToHistory(RADIO_URL + "club");
        pressBack();
        // With history behind the current page, back goes back in the WebView and the activity
        // stays.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        pressBack();
        // With no further history, back finishes the activity instead of calling goBack again.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingStopsTheServiceAndReleasesEverything() throws Exception {
        page(web, "setPlaybackActive", true);
        page(web, "setScreenAwake", true);
        // Locks are captured before destroy so they can still be checked after teardown.
        PowerManager.WakeLock playback = wakeLock("playbackWakeLock");
        PowerManager.WakeLock screenLock = wakeLock("screenWakeLock");
        controller.pause().stop().destroy();

        assertEquals(PlaybackKeepAliveService.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertFalse(playback.isHeld());
        assertFalse(screenLock.isHeld());
        // The MEDIA_COMMAND receiver is unregistered, so panel buttons cannot reach a destroyed
        // page.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
            .hasReceiverForIntent(new Intent("com.fenvavex.app.action.MEDIA_COMMAND")));
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
