package com.fenvavex.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public final class MainActivity extends Activity {
    private static final String RADIO_URL = "https://app-dev.station.example/";
    private static final String RADIO_HOST = "app-dev.station.example";
    private static final String MIGRATION_PREFS = "wrapper_migrations";
    private static final String LEGACY_WEB_STORAGE_CLEARED = "legacy_web_storage_cleared_v1";
    private static final String CLUB_SIGNIN_SESSION_RESET = "club_signin_session_reset_v4";
    private static final String NOTIFICATION_PERMISSION_EXPLAINED = "notification_permission_explained_v1";
    private static final boolean TESTER_BUILD = true;
    private static final boolean GOOGLE_PLAY_DISTRIBUTION = "google-play".equals("direct");
    private static final int FILE_CHOOSER_REQUEST_CODE = 1402;
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1403;

    private WebView webView;
    private volatile boolean screenAwakeEnabled;
    private boolean mediaReceiverRegistered;
    private boolean playbackServiceStarted;
    private boolean initialPageRevealed;
    private View startupCover;
    private PowerManager.WakeLock playbackWakeLock;
    private PowerManager.WakeLock screenWakeLock;
    private OnBackInvokedCallback backCallback;
    private ValueCallback<Uri[]> fileChooserCallback;
    private GeolocationPermissions.Callback pendingGeolocationCallback;
    private String pendingGeolocationOrigin;
    private String screenAwakeOnDataUrl;
    private String screenAwakeOffDataUrl;
    private String lastNativeMediaState = "";
    private long lastNativeMediaPositionMs = -1L;
    private long lastNativeMediaUpdateAtMs;
    private final Handler screenAwakeHandler = new Handler(Looper.getMainLooper());
    private final Runnable screenAwakeWatchdog = new Runnable() {
        @Override
        public void run() {
            if (!screenAwakeEnabled || isFinishing() || isDestroyed()) {
                return;
            }
            applyScreenAwakeMode();
            screenAwakeHandler.postDelayed(this, 30_000L);
        }
    };
    private GooglePlayBillingManager googlePlayBilling;

    private final BroadcastReceiver mediaCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            executeMediaCommand(intent.getStringExtra("command"));
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (TESTER_BUILD) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
        screenWakeLock = power.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ON_AFTER_RELEASE,
            "FenvaVex:ScreenAwake");
        screenWakeLock.setReferenceCounted(false);
        screenAwakeEnabled = false;
        applyScreenAwakeMode();
        screenAwakeOnDataUrl = readPngDataUrl(R.drawable.screen_awake_on);
        screenAwakeOffDataUrl = readPngDataUrl(R.drawable.screen_awake_off);
        SharedPreferences migrations = getSharedPreferences(MIGRATION_PREFS, MODE_PRIVATE);
        if (!migrations.getBoolean(LEGACY_WEB_STORAGE_CLEARED, false)) {
            WebStorage.getInstance().deleteAllData();
            migrations.edit().putBoolean(LEGACY_WEB_STORAGE_CLEARED, true).apply();
        }
        boolean signInSessionReset = migrations.getBoolean(CLUB_SIGNIN_SESSION_RESET, false);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(8, 8, 8));
        webView = new WebView(this);
        playbackWakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FenvaVex:WebAudio");
        playbackWakeLock.setReferenceCounted(false);
        webView.setBackgroundColor(Color.BLACK);
        webView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        // Hidden behind the startup cover until the first page is revealed.
        webView.setAlpha(0f);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        // Lets native media commands start playback without a page gesture.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setSupportZoom(false);
        settings.setUserAgentString(settings.getUserAgentString()
            + " FenvaVex/2.1.43 Distribution/direct");

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(webView, true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(
                String origin, GeolocationPermissions.Callback callback) {
                requestWebGeolocation(origin, callback);
            }

            @Override
            public boolean onShowFileChooser(
                WebView callbackWebView,
                ValueCallback<Uri[]> callback,
                FileChooserParams params) {
                if (fileChooserCallback != null) {
                    fileChooserCallback.onReceiveValue(null);
                }
                fileChooserCallback = callback;
                // Only JPEG images are offered to the page.
                Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                picker.addCategory(Intent.CATEGORY_OPENABLE);
                picker.setType("image/jpeg");
                picker.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/jpeg"});
                try {
                    startActivityForResult(picker, FILE_CHOOSER_REQUEST_CODE);
                    return true;
                } catch (RuntimeException error) {
                    fileChooserCallback.onReceiveValue(null);
                    fileChooserCallback = null;
                    return false;
                }
            }
        });
        webView.addJavascriptInterface(new PlaybackPowerBridge(), "RadioPower");
        if (GOOGLE_PLAY_DISTRIBUTION) {
            webView.addJavascriptInterface(new GooglePlayBillingBridge(), "HaSeraPlayBilling");
            googlePlayBilling = new GooglePlayBillingManager(this, new GooglePlayBillingManager.Listener() {
                @Override
                public void onCatalog(Map<String, String> prices) {
                    runOnUiThread(() -> publishGooglePlayCatalog(prices));
                }

                @Override
                public void onPurchaseReady(String productId, String purchaseToken) {
                    runOnUiThread(() -> verifyGooglePlayPurchase(productId, purchaseToken));
                }

                @Override
                public void onMessage(String message, boolean error) {
                    runOnUiThread(() -> publishGooglePlayMessage(message, error));
                }
            });
        }

        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        webView.setWebViewClient(new FrozenRadioClient());
        root.addView(webView);
        ImageView cover = new ImageView(this);
        cover.setImageResource(R.drawable.ic_launcher_foreground);
        cover.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int logoSize = Math.round(168 * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams logoParams =
            new FrameLayout.LayoutParams(logoSize, logoSize);
        logoParams.gravity = Gravity.CENTER;
        root.addView(cover, logoParams);
        startupCover = cover;
        setContentView(root);

        IntentFilter commands = new IntentFilter("com.fenvavex.app.action.MEDIA_COMMAND");
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mediaCommandReceiver, commands, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mediaCommandReceiver, commands);
        }
        mediaReceiverRegistered = true;
        explainAndRequestNotificationPermission(migrations);

        if (Build.VERSION.SDK_INT >= 33) {
            backCallback = this::handleBack;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
        }

        if (!signInSessionReset) {
            cookies.removeAllCookies(ignored -> {
                CookieManager.getInstance().flush();
                migrations.edit().putBoolean(CLUB_SIGNIN_SESSION_RESET, true).apply();
                webView.loadUrl(RADIO_URL);
            });
        } else if (state == null) {
            webView.loadUrl(RADIO_URL);
        } else {
            webView.restoreState(state);
        }
        // Fallback reveal in case no page callback arrives in time.
        webView.postDelayed(this::revealInitialPage, 3500L);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != FILE_CHOOSER_REQUEST_CODE || fileChooserCallback == null) return;
        Uri[] result = resultCode == RESULT_OK && data != null && data.getData() != null
            ? new Uri[] {data.getData()}
            : null;
        fileChooserCallback.onReceiveValue(result);
        fileChooserCallback = null;
    }

    // Location is offered only to the app's own https origins, never to third parties.
    private void requestWebGeolocation(
        String origin, GeolocationPermissions.Callback callback) {
        Uri source = Uri.parse(origin == null ? "" : origin);
        String host = source.getHost();
        boolean trustedOrigin =
            "https".equalsIgnoreCase(source.getScheme()) && host != null
                && (RADIO_HOST.equalsIgnoreCase(host) || host.endsWith(".station.example"));
        if (!trustedOrigin) {
            callback.invoke(origin, false, false);
            return;
        }
        boolean alreadyGranted =
            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
        if (alreadyGranted) {
            callback.invoke(origin, true, false);
            return;
        }
        if (pendingGeolocationCallback != null) pendingGeolocationCallback.invoke(
            pendingGeolocationOrigin, false, false);
        pendingGeolocationOrigin = origin;
        pendingGeolocationCallback = callback;
        requestPermissions(
            new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            },
            LOCATION_PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE || pendingGeolocationCallback == null) return;
        boolean granted =
            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
        pendingGeolocationCallback.invoke(pendingGeolocationOrigin, granted, false);
        pendingGeolocationCallback = null;
        pendingGeolocationOrigin = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        webView.saveState(state);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyScreenAwakeMode();
        notifyScreenAwakeState();
        if (googlePlayBilling != null) googlePlayBilling.restorePurchases();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && screenAwakeEnabled) applyScreenAwakeMode();
    }

    // The legacy back path, taken when the platform's back callback is not opted in.
    @Override
    public void onBackPressed() {
        handleBack();
    }

    private void handleBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    private void explainAndRequestNotificationPermission(SharedPreferences migrations) {
        if (Build.VERSION.SDK_INT < 33) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED) return;
        if (migrations.getBoolean(NOTIFICATION_PERMISSION_EXPLAINED, false)) return;

        new AlertDialog.Builder(this)
            .setTitle(R.string.notification_permission_title)
            .setMessage(R.string.notification_permission_message)
            .setPositiveButton(R.string.notification_permission_continue, (dialog, which) -> {
                migrations.edit().putBoolean(NOTIFICATION_PERMISSION_EXPLAINED, true).apply();
                requestPermissions(
                    new String[] {Manifest.permission.POST_NOTIFICATIONS},
                    1401);
            })
            .setNegativeButton(R.string.notification_permission_not_now, (dialog, which) ->
                migrations.edit().putBoolean(NOTIFICATION_PERMISSION_EXPLAINED, true).apply())
            .setCancelable(false)
            .show();
    }

    private void revealInitialPage() {
        if (initialPageRevealed || webView == null) return;
        initialPageRevealed = true;
        // Fade the page in and the startup cover out, then drop the cover.
        webView.animate().alpha(1f).setDuration(220L).start();
        View cover = startupCover;
        if (cover != null) {
            cover.animate()
                .alpha(0f)
                .setDuration(180L)
                .withEndAction(() -> {
                    ViewGroup parent = (ViewGroup) cover.getParent();
                    if (parent != null) parent.removeView(cover);
                    startupCover = null;
                })
                .start();
        }
    }

    @Override
    protected void onDestroy() {
        if (googlePlayBilling != null) {
            googlePlayBilling.close();
            googlePlayBilling = null;
        }
        if (fileChooserCallback != null) {
            fileChooserCallback.onReceiveValue(null);
            fileChooserCallback = null;
        }
        if (screenAwakeEnabled) setScreenAwakeMode(false);
        if (Build.VERSION.SDK_INT >= 33 && backCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
            backCallback = null;
        }
        if (mediaReceiverRegistered) {
            unregisterReceiver(mediaCommandReceiver);
            mediaReceiverRegistered = false;
        }
        if (webView != null) {
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
        setPlaybackWakeLock(false);
        stopService(new Intent(this, PlaybackKeepAliveService.class));
        playbackServiceStarted = false;
        playbackWakeLock = null;
        screenAwakeHandler.removeCallbacks(screenAwakeWatchdog);
        releaseScreenWakeLock();
        screenWakeLock = null;
        super.onDestroy();
    }

    private final class PlaybackPowerBridge {
        @JavascriptInterface
        public void setPlaybackActive(boolean active) {
            runOnUiThread(() -> setPlaybackWakeLock(active));
        }

        @JavascriptInterface
        public void setScreenAwake(boolean enabled) {
            runOnUiThread(() -> setScreenAwakeMode(enabled));
        }

        @JavascriptInterface
        public boolean isScreenAwake() {
            return screenAwakeEnabled;
        }

        @JavascriptInterface
        public void reportIndexReady() {
            runOnUiThread(MainActivity.this::revealInitialPage);
        }

        @JavascriptInterface
        public void updateMedia(
            String title,
            String artist,
            String album,
            String artworkUrl,
            String shareUrl,
            long positionMs,
            long durationMs,
            boolean playing,
            boolean signedIn,
            boolean favorite,
            boolean loop,
            boolean nonStop) {
            runOnUiThread(() -> updateNativeMediaPanel(
                title,
                artist,
                album,
                artworkUrl,
                shareUrl,
                positionMs,
                durationMs,
                playing,
                signedIn,
                favorite,
                loop,
                nonStop));
        }
    }

    private final class GooglePlayBillingBridge {
        @JavascriptInterface
        public void purchase(String plan) {
            runOnUiThread(() -> {
                if (googlePlayBilling != null) googlePlayBilling.purchase(plan);
            });
        }

        @JavascriptInterface
        public void confirmVerified(String purchaseToken) {
            runOnUiThread(() -> {
                if (googlePlayBilling != null) {
                    googlePlayBilling.acknowledgeVerifiedPurchase(purchaseToken);
                }
            });
        }
    }

    private void setPlaybackWakeLock(boolean active) {
        PowerManager.WakeLock lock = playbackWakeLock;
        if (lock == null) return;
        if (active && !lock.isHeld()) lock.acquire();
        else if (!active && lock.isHeld()) lock.release();
        Intent service = new Intent(this, PlaybackKeepAliveService.class);
        if (active && !playbackServiceStarted) {
            playbackServiceStarted = true;
            // Started lazily on the first real playback.
            startForegroundService(service);
        }
    }

    private void updateNativeMediaPanel(
        String title,
        String artist,
        String album,
        String artworkUrl,
        String shareUrl,
        long positionMs,
        long durationMs,
        boolean playing,
        boolean signedIn,
        boolean favorite,
        boolean loop,
        boolean nonStop) {
        // Metadata updates never start the foreground service on their own.
        if (!playbackServiceStarted) return;
        String stateKey = title + '\u0000'
            + artist + '\u0000'
            + album + '\u0000'
            + artworkUrl + '\u0000'
            + shareUrl + '\u0000'
            + durationMs + '\u0000'
            + playing + '\u0000'
            + signedIn + '\u0000'
            + favorite + '\u0000'
            + loop + '\u0000'
            + nonStop;
        long now = SystemClock.elapsedRealtime();
        boolean stateChanged = !stateKey.equals(lastNativeMediaState);
        boolean positionChanged = Math.abs(positionMs - lastNativeMediaPositionMs) >= 1_000L;
        if (!stateChanged && (!positionChanged || now - lastNativeMediaUpdateAtMs < 900L)) return;
        lastNativeMediaState = stateKey;
        lastNativeMediaPositionMs = positionMs;
        lastNativeMediaUpdateAtMs = now;
        startService(new Intent(this, PlaybackKeepAliveService.class)
            .setAction("com.fenvavex.app.action.UPDATE_MEDIA")
            .putExtra("title", title)
            .putExtra("artist", artist)
            .putExtra("album", album)
            .putExtra("artwork", artworkUrl)
            .putExtra("share_url", shareUrl)
            .putExtra("position", positionMs)
            .putExtra("duration", durationMs)
            .putExtra("playing", playing)
            .putExtra("logged_in", signedIn)
            .putExtra("favorite", favorite)
            .putExtra("loop", loop)
            .putExtra("non_stop", nonStop));
    }

    private void executeMediaCommand(String rawCommand) {
        if (webView == null || rawCommand == null || rawCommand.isEmpty()) return;
        String command = rawCommand
            .replace("\\", "\\\\")
            .replace("'", "\\'");
        // Drives the page's own controls from native media commands.
        webView.evaluateJavascript(
            "(() => {"
                + "const command='" + command + "';"
                + "const visible=el=>{if(!el||el.disabled)return false;"
                + "const s=getComputedStyle(el),r=el.getBoundingClientRect();"
                + "return s.display!=='none'&&s.visibility!=='hidden'&&r.width>0&&r.height>0;};"
                + "const first=selectors=>{for(const selector of selectors){"
                + "const found=Array.from(document.querySelectorAll(selector)).find(visible);"
                + "if(found)return found;}return null;};"
                + "const audios=Array.from(document.querySelectorAll('audio'))"
                + ".filter(a=>a.src||a.currentSrc);"
                + "const playing=audios.find(a=>!a.paused&&!a.ended);"
                + "const current=playing||audios.find(a=>a.currentTime>0&&!a.ended)||audios[0];"
                + "const click=selectors=>{const el=first(selectors);"
                + "if(el){el.click();return true;}return false;};"
                + "if(command==='pause'){if(playing)playing.pause();return;}"
                + "if(command==='play'){"
                + "if(current&&current.paused){current.play().catch(()=>{});return;}"
                + "click(['[data-hasera-toggle]','[data-hstw-toggle]','.www-index-emitter']);return;}"
                + "if(command==='play_pause'){"
                + "if(playing){playing.pause();return;}"
                + "if(current&&current.paused){current.play().catch(()=>{});return;}"
                + "click(['[data-hasera-toggle]','[data-hstw-toggle]','.www-index-emitter']);return;}"
                + "const moveContinuous=(audio,direction)=>{"
                + "const timeline=Array.isArray(audio&&audio.__haseraContinuousTimeline)"
                + "?audio.__haseraContinuousTimeline:[];"
                + "const cycle=Number(audio&&audio.__haseraContinuousCycle)||0;"
                + "if(!audio||!timeline.length||cycle<=0)return false;"
                + "let cursor=((Number(audio.currentTime)||0)%cycle+cycle)%cycle;"
                + "let start=0,index=0;"
                + "for(let i=0;i<timeline.length;i++){"
                + "const length=Math.max(.001,Number(timeline[i].duration)||.001);"
                + "if(cursor<start+length){index=i;break;}start+=length;}"
                + "let target=0;"
                + "if(direction>0){for(let i=0;i<=index;i++)target+="
                + "Math.max(.001,Number(timeline[i].duration)||.001);"
                + "if(target>=cycle-.01)target=0;}"
                + "else{target=index>0?timeline.slice(0,index-1).reduce((sum,item)=>sum+"
                + "Math.max(.001,Number(item.duration)||.001),0):0;}"
                + "try{audio.currentTime=target+.05;"
                + "if(audio.paused)audio.play().catch(()=>{});return true;}catch(_){return false;}};"
                + "if(command==='previous'){"
                + "if(!click(['[data-hasera-prev]'])&&current&&!moveContinuous(current,-1)){"
                + "current.currentTime=0;"
                + "if(current.paused)current.play().catch(()=>{});}return;}"
                + "if(command==='next'){"
                + "if(!click(['[data-hasera-next]'])&&current&&!moveContinuous(current,1)){"
                + "try{current.loop=false;if(Number.isFinite(current.duration)&&current.duration>0){"
                + "current.currentTime=Math.max(0,current.duration-.08);current.play()"
                + ".catch(()=>current.dispatchEvent(new Event('ended')));return;}}catch(_){}"
                + "current.dispatchEvent(new Event('ended'));}return;}"
                + "if(command==='loop'){click(['[data-hasera-loop]']);return;}"
                + "if(command==='non_stop'){click(['[data-hasera-nonstop]']);return;}"
                + "if(command==='favorite'){click(['[data-hasera-favorite]',"
                + "'.emitter-player-rail .is-current .www-index-cover-heart']);return;}"
                + "if(command==='share'){click(['[data-hasera-share]',"
                + "'.emitter-player-rail .is-current [data-hasera-share-index]']);}"
                + "})();",
            null);
    }

    private void setScreenAwakeMode(boolean enabled) {
        screenAwakeEnabled = enabled;
        screenAwakeHandler.removeCallbacks(screenAwakeWatchdog);
        applyScreenAwakeMode();
        if (enabled) {
            // Re-applies the keep-awake state every 30 seconds while enabled.
            screenAwakeHandler.postDelayed(screenAwakeWatchdog, 30_000L);
        }
        notifyScreenAwakeState();
    }

    private void applyScreenAwakeMode() {
        if (screenAwakeEnabled) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (screenWakeLock != null && !screenWakeLock.isHeld()) screenWakeLock.acquire();
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            releaseScreenWakeLock();
        }
    }

    private void releaseScreenWakeLock() {
        PowerManager.WakeLock lock = screenWakeLock;
        if (lock != null && lock.isHeld()) lock.release();
    }

    private void notifyScreenAwakeState() {
        if (webView == null) return;
        webView.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('radio-screen-awake-change',{detail:{enabled:"
                + (screenAwakeEnabled ? "true" : "false") + "}}));",
            null);
    }

    private String readPngDataUrl(int resId) {
        try (InputStream input = getResources().openRawResource(resId);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
                output.write(buffer, 0, read);
            }
            return "data:image/png;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        } catch (IOException error) {
            return "";
        }
    }

    private String readAssetText(String name) {
        try (InputStream input = getAssets().open(name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
                output.write(buffer, 0, read);
            }
            return output.toString("UTF-8");
        } catch (IOException error) {
            return "";
        }
    }

    private String readAssetDataUrl(String name, String mimeType) {
        try (InputStream input = getAssets().open(name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
                output.write(buffer, 0, read);
            }
            return "data:" + mimeType + ";base64,"
                + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        } catch (IOException error) {
            return "";
        }
    }

    // Adds the floating keep-screen-on toggle, shown only on the index page.
    private void injectScreenAwakeControl(WebView view) {
        String on = screenAwakeOnDataUrl;
        String off = screenAwakeOffDataUrl;
        if (on == null || on.isEmpty() || off == null || off.isEmpty()) return;
        view.evaluateJavascript(
            "(() => {"
                + "const ON='" + on + "';const OFF='" + off + "';"
                + "let enabled=" + (screenAwakeEnabled ? "true" : "false") + ";"
                + "let button=document.getElementById('radio-screen-awake-control');"
                + "if(!button){button=document.createElement('button');button.id='radio-screen-awake-control';button.type='button';"
                + "button.innerHTML='<img alt=\"\" draggable=\"false\">';button.setAttribute('aria-label','Keep screen on');"
                + "Object.assign(button.style,{position:'fixed',display:'none',left:'21px',right:'auto',top:'70.2vh',bottom:'auto',width:'72px',height:'72px',padding:'0',margin:'0',border:'0',background:'transparent',boxShadow:'none',zIndex:'2147483646',alignItems:'center',justifyContent:'center',cursor:'pointer',WebkitTapHighlightColor:'transparent',transition:'none',transform:'none',animation:'none'});"
                + "const image=button.querySelector('img');"
                + "Object.assign(image.style,{display:'block',width:'56px',height:'56px',objectFit:'contain',pointerEvents:'none'});"
                + "document.documentElement.appendChild(button);"
                + "button.addEventListener('click',()=>{enabled=!enabled;try{RadioPower.setScreenAwake(enabled);}catch(_){enabled=!enabled;}render();});"
                + "window.addEventListener('radio-screen-awake-change',event=>{enabled=!!(event.detail&&event.detail.enabled);render();});}"
                + "const image=button.querySelector('img');"
                + "const render=()=>{image.src=enabled?ON:OFF;"
                + "image.style.filter=enabled?'drop-shadow(0 0 3px rgba(28,190,105,.72)) brightness(1.05)':'none';"
                + "button.setAttribute('aria-label',enabled?'Keep screen on: ON':'Keep screen on: OFF');};"
                + "const place=()=>{if(!button.isConnected)document.documentElement.appendChild(button);"
                + "const body=document.body;"
                + "const path=(location.pathname||'/').replace(/\\/+$/,'')||'/';"
                + "const indexShell=body.classList.contains('is-www-index-shell')||path==='/'||path==='/index.php';"
                + "const nonStopVisible=body.classList.contains('is-emitter-player-open')||!!document.querySelector('.emitter-non-stop.is-open,.emitter-non-stop[aria-hidden=\"false\"],[data-emitter-non-stop].is-active,[data-hasera-non-stop-page]');"
                + "const foreignScreen=body.classList.contains('is-radio-legal-gateway-open')||body.classList.contains('is-eisi-mobile-about-opening')||body.classList.contains('is-eisi-mobile-about-open')||body.classList.contains('is-radio-mobile-access-page');"
                + "const onIndex=indexShell&&!nonStopVisible&&!foreignScreen;"
                + "if(!onIndex){if(enabled){enabled=false;try{RadioPower.setScreenAwake(false);}catch(_){}render();}button.style.display='none';return;}"
                + "Object.assign(button.style,{display:'flex',opacity:'1',left:'21px',right:'auto',top:'70.2vh',bottom:'auto',transition:'none',transform:'none',animation:'none'});};"
                + "render();place();"
                + "if(!window.__radioScreenAwakePlacement){window.__radioScreenAwakePlacement=true;"
                + "window.addEventListener('resize',place,{passive:true});"
                + "new MutationObserver(place).observe(document.documentElement,{childList:true,subtree:true,attributes:true,attributeFilter:['class','aria-hidden']});"
                + "setInterval(place,250);}"
                + "})();",
            null);
    }

    private void publishGooglePlayCatalog(Map<String, String> prices) {
        if (webView == null) return;
        StringBuilder json = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, String> entry : prices.entrySet()) {
            if (!first) json.append(',');
            json.append(jsQuote(entry.getKey())).append(':').append(jsQuote(entry.getValue()));
            first = false;
        }
        json.append('}');
        webView.evaluateJavascript(
            "window.__haseraPlayPrices=" + json
                + ";document.querySelector('[data-club-payment-selector]')?.removeAttribute('data-google-play-ready');",
            null);
    }

    private void publishGooglePlayMessage(String message, boolean error) {
        if (webView == null) return;
        webView.evaluateJavascript(
            "(()=>{const el=document.querySelector('#gp-status');if(el){el.textContent="
                + jsQuote(message)
                + ";el.style.color='" + (error ? "#ff6b6b" : "#e1c15a") + "';}})();",
            null);
    }

    private void verifyGooglePlayPurchase(String productId, String purchaseToken) {
        if (webView == null) return;
        String script =
            "(()=>{const status=document.querySelector('#gp-status');"
                + "if(status)status.textContent='Verifying payment with HaSera\u2026';"
                + "fetch('/api/v1/google-play/purchase',{method:'POST',credentials:'include',"
                + "headers:{'Content-Type':'application/json','X-HaSera-App':'google-play'},"
                + "body:JSON.stringify({package_name:" + jsQuote("com.fenvavex.app")
                + ",product_id:" + jsQuote(productId)
                + ",purchase_token:" + jsQuote(purchaseToken)
                + "})}).then(async r=>{const data=await r.json().catch(()=>({}));"
                + "if(!r.ok||!data.ok)throw new Error(data.error||'Payment verification failed.');"
                + "HaSeraPlayBilling.confirmVerified(" + jsQuote(purchaseToken) + ");"
                + "location.href='/club?access=setup&provider=google-play';})"
                + ".catch(e=>{if(status){status.textContent=e.message;status.style.color='#ff6b6b';}});})();";
        webView.evaluateJavascript(script, null);
    }

    // Quotes a value as a double-quoted JavaScript string literal.
    private static String jsQuote(String value) {
        return "\"" + (value == null ? "" : value)
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\r", "\\r")
            .replace("\n", "\\n") + "\"";
    }

    private final class FrozenRadioClient extends WebViewClient {
        private void showOfflinePage(WebView view) {
            revealInitialPage();
            view.loadDataWithBaseURL(RADIO_URL,
                "<!doctype html><html lang=\"en\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>Radio HaSera - Offline</title>"
                + "<style>html,body{height:100%;margin:0}body{display:grid;place-items:center;background:#070707;color:#fff;font-family:sans-serif;text-align:center}main{max-width:30rem;padding:2rem}h1{font-size:1.6rem}p{color:#ccc;line-height:1.5}a{display:inline-flex;min-width:8rem;min-height:48px;align-items:center;justify-content:center;margin-top:1rem;border:1px solid #fff;border-radius:999px;color:#fff;text-decoration:none;font-weight:700}</style>"
                + "</head><body><main role=\"main\"><h1>No internet connection</h1><p>Radio HaSera needs an internet connection to load the HLS stream. Check your connection and try again.</p><a href=\"" + RADIO_URL + "\" role=\"button\" aria-label=\"Retry connection\">Retry</a></main></body></html>",
                "text/html", "UTF-8", null);
        }

        @Override
        public void onReceivedError(
            WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (request != null && request.isForMainFrame()) showOfflinePage(view);
        }

        @Override
        public void onReceivedHttpError(
            WebView view, WebResourceRequest request, WebResourceResponse response) {
            super.onReceivedHttpError(view, request, response);
            if (request != null && request.isForMainFrame()) showOfflinePage(view);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            revealInitialPage();
        }

        private void applyGooglePlayBillingMode(WebView view) {
            String script =
                "(() => {"
                + "const render=()=>{const box=document.querySelector('[data-club-payment-selector]');if(!box||box.dataset.googlePlayReady==='1')return;"
                + "const plan=(new URL(location.href)).searchParams.get('plan')||'club';box.dataset.googlePlayReady='1';"
                + "box.innerHTML='<span class=\"club-payment-heading\"><span class=\"club-payment-step\">1</span> GOOGLE PLAY SUBSCRIPTION</span>'+'<div class=\"club-payment-stage is-active\" style=\"display:grid;gap:12px\"><p>Payment and recurring renewal are handled securely by Google Play.</p>'+'<label class=\"club-payment-consent\"><input id=\"gp-terms\" type=\"checkbox\"> I accept the <a href=\"/legal/subscription\" target=\"_blank\">subscription terms</a>.</label>'+'<label class=\"club-payment-consent\"><input id=\"gp-now\" type=\"checkbox\"> I request immediate Club access after Google confirms payment.</label>'+'<button id=\"gp-buy\" class=\"club-primary\" type=\"button\" disabled>SUBSCRIBE WITH GOOGLE PLAY</button>'+'<small id=\"gp-status\" class=\"club-payment-safety\">Loading the current Google Play offer\u2026</small></div>';"
                + "const buy=box.querySelector('#gp-buy'),sync=()=>buy.disabled=!(box.querySelector('#gp-terms').checked&&box.querySelector('#gp-now').checked);"
                + "box.querySelector('#gp-terms').addEventListener('change',sync);box.querySelector('#gp-now').addEventListener('change',sync);"
                + "buy.addEventListener('click',()=>HaSeraPlayBilling.purchase(plan));"
                + "if(window.__haseraPlayPrices&&window.__haseraPlayPrices[plan]){buy.textContent='SUBSCRIBE WITH GOOGLE PLAY \u2014 '+window.__haseraPlayPrices[plan]+' / month';box.querySelector('#gp-status').textContent='The final localized price is confirmed by Google Play.';} };"
                + "render();if(!window.__haseraPlayObserver){window.__haseraPlayObserver=new MutationObserver(render);window.__haseraPlayObserver.observe(document.documentElement,{childList:true,subtree:true});}"
                + "})();";
            view.evaluateJavascript(script, null);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Uri finishedUri = Uri.parse(url == null ? "" : url);
            if (isObsoleteListeningStyleUri(finishedUri)) {
                view.evaluateJavascript(
                    "sessionStorage.removeItem('hasera_radio_mobile_path_v2');",
                    ignored -> view.loadUrl(withoutObsoleteListeningStyle(finishedUri)));
                return;
            }
            if (finishedUri.isHierarchical()
                && "1".equals(finishedUri.getQueryParameter("test-access"))) {
                view.evaluateJavascript(
                    "sessionStorage.removeItem('hasera_radio_mobile_path_v2');"
                        + "sessionStorage.removeItem('hasera_radio_gateway_access_v1');"
                        + "sessionStorage.removeItem('hasera_radio_gateway_return_url_v1');"
                        + "sessionStorage.removeItem('hasera_radio_gateway_return_top_v1');",
                    ignored -> view.loadUrl(RADIO_URL));
                return;
            }
            revealInitialPage();
            // One-time bridge that reports the active audio element to the native media panel.
            view.evaluateJavascript(
                "(() => {"
                    + "if (window.__radioPowerBridgeInstalled) return;"
                    + "window.__radioPowerBridgeInstalled = true;"
                    + "const rememberTrack=(audio,track)=>{if(audio&&track){audio.__radioPowerTrack=track;window.__radioPowerActiveAudio=audio;}};"
                    + "const sync = () => {"
                    + "const audios=Array.from(new Set([window.__radioPowerActiveAudio,window.__haseraGlobalAudio,...document.querySelectorAll('audio')].filter(a=>a&&(a.src||a.currentSrc))));"
                    + "const audio=audios.find(a=>!a.paused&&!a.ended)||audios.find(a=>a.currentTime>0&&!a.ended)||audios[0]||null;"
                    + "const active=!!(audio&&!audio.paused&&!audio.ended);"
                    + "try { RadioPower.setPlaybackActive(active); } catch (_) {}"
                    + "if(!audio)return;"
                    + "const root=audio.closest('[data-hasera-sticky-player],[data-hstw-track-sound-wave]')||document;"
                    + "const text=(selector,fallback='')=>{const el=root.querySelector(selector)||document.querySelector(selector);return ((el&&el.textContent)||fallback||'').trim();};"
                    + "const metadata=('mediaSession' in navigator&&navigator.mediaSession.metadata)?navigator.mediaSession.metadata:null;"
                    + "const nativeContinuous=!!(audio.hasAttribute('data-hasera-emitter-audio')||audio.hasAttribute('data-hasera-global-audio'));"
                    + "const authoritativeTrack=audio.__radioPowerTrack||audio.__haseraTrack||null;"
                    + "let continuousItem=null;"
                    + "if(nativeContinuous&&Array.isArray(audio.__haseraContinuousTimeline)&&audio.__haseraContinuousTimeline.length){"
                    + "const timeline=audio.__haseraContinuousTimeline;"
                    + "const cycle=Number(audio.__haseraContinuousCycle)||timeline.reduce((sum,item)=>sum+(Number(item.duration)||0),0);"
                    + "let elapsed=cycle>0?((Number(audio.currentTime)||0)%cycle+cycle)%cycle:0;"
                    + "let cursor=0;continuousItem=timeline.find(item=>{const duration=Number(item.duration)||0;const match=elapsed>=cursor&&elapsed<cursor+duration;cursor+=duration;return match;})||timeline[0];"
                    + "}"
                    + "const continuousButton=continuousItem?document.querySelector('[data-track-id=\"'+String(continuousItem.track_id)+'\"]'):null;"
                    + "const continuousImage=continuousButton&&continuousButton.querySelector('img');"
                    + "const continuousTitle=((continuousImage&&continuousImage.alt)||'').trim();"
                    + "const title=((authoritativeTrack&&authoritativeTrack.title)||continuousTitle||(nativeContinuous&&metadata&&metadata.title)||text('[data-hasera-player-title],[data-emitter-title]',metadata&&metadata.title||'Radio HaSera')).trim();"
                    + "const artist=((authoritativeTrack&&authoritativeTrack.artist)||(nativeContinuous&&metadata&&metadata.artist)||text('[data-hasera-player-artist],[data-emitter-artist]',metadata&&metadata.artist||'EiSi HaSera')).trim();"
                    + "const album=((authoritativeTrack&&(authoritativeTrack.albumTitle||authoritativeTrack.album))||(nativeContinuous&&metadata&&metadata.album)||text('[data-emitter-album]',metadata&&metadata.album||'')).trim();"
                    + "const image=root.querySelector('[data-hasera-player-cover],.hstw-cover img')||document.querySelector('.emitter-player-rail .is-current img');"
                    + "let artwork=(authoritativeTrack&&authoritativeTrack.cover)||((continuousImage&&(continuousImage.currentSrc||continuousImage.src))||((nativeContinuous&&metadata&&metadata.artwork&&metadata.artwork.length)?(metadata.artwork[metadata.artwork.length-1].src||''):((image&&(image.currentSrc||image.src))||'')));"
                    + "if(!artwork&&metadata&&metadata.artwork&&metadata.artwork.length)artwork=metadata.artwork[metadata.artwork.length-1].src||'';"
                    + "try{if(artwork)artwork=new URL(artwork,location.href).href;}catch(_){}"
                    + "const favoriteButton=root.querySelector('[data-hasera-favorite]')||document.querySelector('.emitter-player-rail .is-current .www-index-cover-heart');"
                    + "const shown=el=>{if(!el||el.disabled)return false;const s=getComputedStyle(el);return s.display!=='none'&&s.visibility!=='hidden';};"
                    + "const loggedIn=shown(favoriteButton);"
                    + "const favorite=!!(favoriteButton&&(favoriteButton.getAttribute('aria-pressed')==='true'||favoriteButton.classList.contains('is-favorite')));"
                    + "const loopButton=root.querySelector('[data-hasera-loop]');"
                    + "const nonStopButton=root.querySelector('[data-hasera-nonstop]');"
                    + "const loop=!!(loopButton&&loopButton.getAttribute('aria-pressed')==='true');"
                    + "const nonStop=!nonStopButton||nonStopButton.getAttribute('aria-pressed')==='true';"
                    + "const trackRoot=audio.closest('[data-hasera-sticky-player]');"
                    + "const trackId=(trackRoot&&trackRoot.getAttribute('data-hasera-current-track-id'))||'';"
                    + "let shareUrl=location.href;"
                    + "if(trackId){try{const u=new URL(location.href);u.searchParams.set('hm_play',trackId);u.searchParams.set('hm_autoplay','1');u.searchParams.set('hm_share','1');u.searchParams.set('hm_card','web2');shareUrl=u.href;}catch(_){}}"
                    + "const position=Number.isFinite(audio.currentTime)?Math.round(audio.currentTime*1000):0;"
                    + "const duration=Number.isFinite(audio.duration)?Math.round(audio.duration*1000):0;"
                    + "try{RadioPower.updateMedia(title,artist,album,artwork,shareUrl,position,duration,active,loggedIn,favorite,loop,nonStop);}catch(_){}"
                    + "};"
                    + "['play','playing','pause','ended','emptied','abort','loadedmetadata','durationchange'].forEach(name => document.addEventListener(name, sync, true));"
                    + "document.addEventListener('hasera:track-change',event=>{const eventAudio=(event.detail&&event.detail.audio)||null;rememberTrack(eventAudio,event.detail&&event.detail.track);sync();},true);"
                    + "window.addEventListener('hasera:global-track-change',event=>{rememberTrack(event.detail&&event.detail.audio,event.detail&&event.detail.track);sync();});"
                    + "document.addEventListener('click',()=>setTimeout(sync,80),true);"
                    + "window.__radioNativeMediaTimer=setInterval(sync,2000);"
                    + "sync();"
                    + "})();",
                null);
            notifyScreenAwakeState();
            injectScreenAwakeControl(view);
            applyEmitterEntryVolume(view);
            removeObsoleteListeningStyleUi(view);
            restoreClubSignInControl(view);
            enableClubAccessScrolling(view);
            accelerateAuthenticatedIndex(view);
            enhanceClubLogoutControl(view);
            hideDemoSessionNote(view);
            if (GOOGLE_PLAY_DISTRIBUTION) applyGooglePlayBillingMode(view);
        }

        private void applyEmitterEntryVolume(WebView view) {
            // Pins emitter audio elements to a fixed entry volume.
            view.evaluateJavascript(
                "(() => {"
                    + "const level=.19;"
                    + "const apply=audio=>{if(!(audio instanceof HTMLMediaElement))return;"
                    + "if(Math.abs(audio.volume-level)>.001)audio.volume=level;"
                    + "audio.dataset.radioEmitterVolume='1';};"
                    + "const scan=root=>(root||document).querySelectorAll"
                    + "&&root.querySelectorAll('audio[data-hasera-emitter-audio]').forEach(apply);"
                    + "scan(document);"
                    + "if(!window.__radioEmitterVolumeObserver){"
                    + "window.__radioEmitterVolumeObserver=new MutationObserver(records=>records.forEach(record=>"
                    + "record.addedNodes.forEach(node=>{if(node.nodeType!==1)return;"
                    + "if(node.matches&&node.matches('audio[data-hasera-emitter-audio]'))apply(node);scan(node);})));"
                    + "window.__radioEmitterVolumeObserver.observe(document.documentElement,{childList:true,subtree:true});}"
                    + "['play','playing','loadedmetadata','volumechange'].forEach(name=>document.addEventListener(name,event=>{"
                    + "const audio=event.target;if(audio&&audio.matches&&audio.matches('audio[data-hasera-emitter-audio]'))apply(audio);},true));"
                    + "})();",
                null);
        }

        private void applySymmetricEmitterMotion(WebView view) {
            String script = readAssetText("radio-speaker-motion.js");
            String speaker = readAssetDataUrl("emitter/radio-emitter-reference.png", "image/png");
            if (script.isEmpty() || speaker.isEmpty()) return;
            view.evaluateJavascript(
                "window.__radioNativeSpeakerImage='" + speaker + "';\n" + script,
                null);
        }

        private void removeObsoleteListeningStyleUi(WebView view) {
            view.evaluateJavascript(
                "(() => {const clean=()=>{const body=document.body;if(!body)return;"
                    + "const authenticated=body.classList.contains('is-club-authenticated')||body.classList.contains('is-radio-club-authenticated');"
                    + "if(!authenticated)return;"
                    + "document.querySelectorAll('[data-radio-mobile-style-panel=\"choice\"],[data-radio-mobile-style-panel=\"personal\"]').forEach(el=>el.remove());"
                    + "const admin=document.querySelector('[data-radio-mobile-style-panel=\"administrative\"]');"
                    + "if(admin){admin.hidden=false;admin.querySelectorAll('[data-radio-mobile-style-open=\"choice\"]').forEach(el=>el.remove());}"
                    + "const subtitle=document.querySelector('.radio-mobile-drawer-head small');"
                    + "if(subtitle)subtitle.textContent='MANAGEMENT';};"
                    + "clean();"
                    + "const toggle=document.querySelector('[data-radio-mobile-menu-toggle]');"
                    + "if(toggle&&toggle.dataset.radioOldStyleRemoved!=='1'){toggle.dataset.radioOldStyleRemoved='1';"
                    + "toggle.addEventListener('click',()=>setTimeout(clean,0),true);}"
                    + "})();",
                null);
        }

        private void accelerateAuthenticatedIndex(WebView view) {
            view.evaluateJavascript(
                "(() => {"
                    + "const body=document.body;"
                    + "const authenticated=body.classList.contains('is-club-authenticated')||body.classList.contains('is-radio-club-authenticated');"
                    + "const index=body.classList.contains('is-www-index-shell');"
                    + "if(!authenticated||!index)return;"
                    + "const reveal=()=>{"
                    + "body.classList.remove('is-radio-eisi-emitter-hiding','is-radio-eisi-icons-hiding','is-radio-eisi-links-hiding');"
                    + "body.classList.add('is-radio-listening-transition','is-radio-listening-genres-ready','is-radio-listening-ready','is-radio-eisi-menu-backdrop-ready','is-radio-eisi-menu-ready');"
                    + "document.querySelectorAll('.emitter-player-rail img,.www-index-cover img,.radio-mobile-genres img').forEach(image=>{image.loading='eager';image.decoding='async';try{image.fetchPriority='high';}catch(_){}});"
                    + "};"
                    + "reveal();requestAnimationFrame(reveal);setTimeout(reveal,90);setTimeout(reveal,240);"
                    + "})();",
                null);
        }

        private void enhanceClubLogoutControl(WebView view) {
            view.evaluateJavascript(
                "(() => {"
                    + "const selector='.radio-eisi-club-logout,.radio-mobile-logout,.radio-web-submenu-logout';"
                    + "let style=document.getElementById('radio-native-auth-colors');"
                    + "if(!style){style=document.createElement('style');style.id='radio-native-auth-colors';style.textContent='[data-radio-mobile-menu-toggle] .radio-mobile-menu-grip i{background:rgba(245,245,245,.86)!important;box-shadow:0 1px 2px rgba(0,0,0,.55)!important;}'"
                    + "+'body.is-radio-auth-green-flash [data-radio-mobile-menu-toggle] .radio-mobile-menu-grip{animation:radio-auth-grip-green .88s ease-out both!important;}'"
                    + "+'body.is-radio-auth-green-flash [data-radio-mobile-menu-toggle] .radio-mobile-menu-grip i{background:#18e47c!important;animation:radio-auth-bars-green .88s ease-out both!important;}'"
                    + "+'body.is-radio-logout-confirming [data-radio-mobile-menu-toggle] .radio-mobile-menu-grip{animation:radio-auth-grip-blue .72s ease-out both!important;}'"
                    + "+'body.is-radio-logout-confirming [data-radio-mobile-menu-toggle] .radio-mobile-menu-grip i{background:#159dff!important;animation:radio-auth-bars-blue .72s ease-out both!important;}'"
                    + "+'body.is-radio-eisi-nav-glow:not(.is-radio-auth-green-flash):not(.is-radio-logout-confirming) [data-radio-mobile-menu-toggle] .radio-mobile-menu-grip{animation:radio-auth-grip-white .66s ease-out both!important;}'"
                    + "+'body.is-radio-eisi-nav-glow:not(.is-radio-auth-green-flash):not(.is-radio-logout-confirming) [data-radio-mobile-menu-toggle] .radio-mobile-menu-grip i{background:#fff!important;animation:radio-auth-bars-white .66s ease-out both!important;}'"
                    + "+'@keyframes radio-auth-grip-green{0%,100%{filter:none;box-shadow:0 5px 15px rgba(0,0,0,.4),inset 0 1px 0 rgba(255,255,255,.2)}18%,52%{filter:brightness(2.35);box-shadow:0 0 34px 14px rgba(24,228,124,1),inset 0 0 16px rgba(255,255,255,.95)}}'"
                    + "+'@keyframes radio-auth-bars-green{0%,100%{opacity:.86;box-shadow:0 1px 2px rgba(0,0,0,.55)}18%,52%{opacity:1;box-shadow:0 0 18px 7px rgba(24,228,124,1)}}'"
                    + "+'@keyframes radio-auth-grip-blue{0%,100%{filter:none;box-shadow:0 5px 15px rgba(0,0,0,.4),inset 0 1px 0 rgba(255,255,255,.2)}18%,58%{filter:brightness(2.45);box-shadow:0 0 36px 15px rgba(21,157,255,1),inset 0 0 16px rgba(255,255,255,.95)}}'"
                    + "+'@keyframes radio-auth-bars-blue{0%,100%{opacity:.86;box-shadow:0 1px 2px rgba(0,0,0,.55)}18%,58%{opacity:1;box-shadow:0 0 19px 8px rgba(21,157,255,1)}}'"
                    + "+'@keyframes radio-auth-grip-white{0%{filter:none;box-shadow:0 5px 15px rgba(0,0,0,.4),inset 0 1px 0 rgba(255,255,255,.2)}14%,42%{filter:brightness(3.25);box-shadow:0 0 40px 17px rgba(255,255,255,1),inset 0 0 18px rgba(255,255,255,1)}100%{filter:none;box-shadow:0 5px 15px rgba(0,0,0,.4),inset 0 1px 0 rgba(255,255,255,.2)}}'"
                    + "+'@keyframes radio-auth-bars-white{0%{opacity:.86;box-shadow:0 1px 2px rgba(0,0,0,.55)}14%,42%{opacity:1;box-shadow:0 0 21px 9px rgba(255,255,255,1)}100%{opacity:.86;box-shadow:0 1px 2px rgba(0,0,0,.55)}}'"
                    + "+'body.is-radio-logout-leaving [data-radio-eisi-mobile-primary-menu],body.is-radio-logout-leaving #radio-mobile-account-drawer{opacity:0!important;visibility:hidden!important;pointer-events:none!important;transition:opacity .12s ease-out!important;}'"
                    + "+selector+' button{background:transparent!important;background-color:transparent!important;border:0!important;color:#159dff!important;opacity:1!important;filter:none!important;box-shadow:none!important;text-shadow:0 0 8px rgba(21,157,255,.75)!important;}';"
                    + "document.head.appendChild(style);}"
                    + "const authenticated=document.body.classList.contains('is-club-authenticated')||document.body.classList.contains('is-radio-club-authenticated');"
                    + "const greenKey='radio_auth_green_flash_v2';"
                    + "if(authenticated&&sessionStorage.getItem(greenKey)!=='1'){sessionStorage.setItem(greenKey,'1');document.body.classList.add('is-radio-auth-green-flash');setTimeout(()=>document.body.classList.remove('is-radio-auth-green-flash'),900);}"
                    + "else if(!authenticated){sessionStorage.removeItem(greenKey);document.body.classList.remove('is-radio-auth-green-flash');}"
                    + "const install=()=>document.querySelectorAll(selector).forEach(form=>{const button=form.querySelector('button[type=\"submit\"],button');if(!button)return;"
                    + "form.style.setProperty('opacity','1','important');form.style.setProperty('visibility','visible','important');"
                    + "form.style.setProperty('background','transparent','important');form.style.setProperty('background-color','transparent','important');"
                    + "button.style.setProperty('background','transparent','important');button.style.setProperty('background-color','transparent','important');"
                    + "button.style.setProperty('border','0','important');button.style.setProperty('color','#159dff','important');"
                    + "button.style.setProperty('opacity','1','important');button.style.setProperty('filter','none','important');"
                    + "button.style.setProperty('box-shadow','none','important');button.style.setProperty('text-shadow','0 0 8px rgba(21,157,255,.75)','important');"
                    + "button.disabled=false;button.removeAttribute('disabled');if(button.dataset.radioLogoutDirect==='1')return;button.dataset.radioLogoutDirect='1';"
                    + "button.addEventListener('click',event=>{event.preventDefault();event.stopImmediatePropagation();if(document.body.classList.contains('is-radio-logout-confirming'))return;"
                    + "const started=performance.now();document.body.classList.add('is-radio-logout-confirming');button.style.setProperty('color','#159dff','important');"
                    + "setTimeout(()=>{document.body.classList.add('is-radio-logout-leaving');const menu=document.querySelector('[data-radio-eisi-mobile-primary-menu]');if(menu)menu.setAttribute('aria-hidden','true');},100);"
                    + "['hasera_radio_subscriber_listening_active_v1','hasera_radio_subscriber_listening_transfer_v1','hasera_radio_gateway_returning_v1','hasera_radio_gateway_return_url_v1','hasera_radio_gateway_return_top_v1','hasera_radio_mobile_path_v2'].forEach(key=>sessionStorage.removeItem(key));"
                    + "const data=new FormData(form);"
                    + "fetch(form.action,{method:'POST',body:data,credentials:'include',redirect:'follow',cache:'no-store'})"
                    + ".then(response=>{if(!response.ok)throw new Error('logout');const wait=Math.max(0,220-(performance.now()-started));setTimeout(()=>location.replace('/'),wait);})"
                    + ".catch(()=>HTMLFormElement.prototype.submit.call(form));"
                    + "setTimeout(()=>document.body.classList.remove('is-radio-logout-confirming'),760);"
                    + "},true);});"
                    + "install();if(!window.__radioLogoutObserver){window.__radioLogoutObserver=new MutationObserver(install);window.__radioLogoutObserver.observe(document.documentElement,{childList:true,subtree:true});}"
                    + "})();",
                null);
        }

        private void enableClubAccessScrolling(WebView view) {
            view.evaluateJavascript(
                "(() => {"
                    + "if(location.pathname!=='/club'||!new URLSearchParams(location.search).has('access'))return;"
                    + "const unlock=()=>{[document.documentElement,document.body].forEach(el=>{"
                    + "if(!el)return;"
                    + "el.style.setProperty('overflow-x','hidden','important');"
                    + "el.style.setProperty('overflow-y','auto','important');"
                    + "el.style.setProperty('touch-action','pan-y','important');"
                    + "el.style.setProperty('-webkit-overflow-scrolling','touch','important');"
                    + "});};"
                    + "unlock();"
                    + "if(!window.__radioClubScrollObserver){"
                    + "window.__radioClubScrollObserver=new MutationObserver(unlock);"
                    + "window.__radioClubScrollObserver.observe(document.documentElement,{attributes:true,subtree:false,attributeFilter:['class','style']});"
                    + "window.__radioClubScrollObserver.observe(document.body,{attributes:true,subtree:false,attributeFilter:['class','style']});"
                    + "}"
                    + "})();",
                null);
        }

        private void restoreClubSignInControl(WebView view) {
            view.evaluateJavascript(
                "(() => {"
                    + "const fix=()=>document.querySelectorAll('[data-radio-eisi-access=\"signin\"],.radio-mobile-guest-actions .is-primary').forEach(el=>{"
                    + "if((el.textContent||'').trim()!=='DEMO')el.textContent='DEMO';});"
                    + "fix();"
                    + "const form=[...document.forms].find(item=>item.action&&item.action.endsWith('/club/sign-in'));"
                    + "if(form&&form.dataset.radioDemoReady!=='1'){"
                    + "const login=form.querySelector('input[name=\"listener_login\"]');"
                    + "const password=form.querySelector('input[name=\"listener_password\"]');"
                    + "const submit=form.querySelector('button[type=\"submit\"]');"
                    + "if(login&&password){"
                    + "form.dataset.radioDemoReady='1';"
                    + "login.value='DEMO';password.value='DEMO';login.minLength=4;password.minLength=4;"
                    + "form.autocomplete='off';login.autocomplete='off';password.autocomplete='off';password.type='text';"
                    + "if(submit)submit.textContent='DEMO';"
                    + "const select=event=>{const field=event.currentTarget;if(field&&field.value.toUpperCase()==='DEMO')requestAnimationFrame(()=>field.select());};"
                    + "login.addEventListener('focus',select);password.addEventListener('focus',select);"
                    + "form.addEventListener('submit',()=>{if(login.value.trim().toUpperCase()==='DEMO'&&password.value.toUpperCase()==='DEMO')sessionStorage.setItem('radio_demo_active_v1','1');},true);"
                    + "}}"
                    + "if(!window.__radioSignInLabelObserver){"
                    + "window.__radioSignInLabelObserver=new MutationObserver(fix);"
                    + "window.__radioSignInLabelObserver.observe(document.documentElement,{childList:true,subtree:true});"
                    + "}"
                    + "})();",
                null);
        }

        private void hideDemoSessionNote(WebView view) {
            view.evaluateJavascript(
                "(() => {const hide=()=>document.querySelectorAll('.club-demo-session-note').forEach(note=>{"
                    + "note.hidden=true;note.setAttribute('aria-hidden','true');note.style.setProperty('display','none','important');});"
                    + "hide();if(!window.__radioDemoNoteObserver){window.__radioDemoNoteObserver=new MutationObserver(hide);"
                    + "window.__radioDemoNoteObserver.observe(document.body,{subtree:true,childList:true});}})();",
                null);
        }

        private boolean isGooglePlayBlockedUri(Uri uri) {
            if (!GOOGLE_PLAY_DISTRIBUTION || uri == null || !uri.isHierarchical()) return false;
            String path = uri.getPath() == null ? "" : uri.getPath();
            return uri.getQueryParameter("manage-plan") != null
                || path.matches("(?i).*/club/(paypal|stripe)/start/?$");
        }

        private boolean isObsoleteListeningStyleUri(Uri uri) {
            return uri != null && uri.isHierarchical()
                && uri.getQueryParameter("choose-listening-style") != null;
        }

        private String withoutObsoleteListeningStyle(Uri uri) {
            Uri.Builder cleaned = uri.buildUpon().clearQuery();
            for (String key : uri.getQueryParameterNames()) {
                if ("choose-listening-style".equalsIgnoreCase(key)) continue;
                for (String value : uri.getQueryParameters(key)) {
                    cleaned.appendQueryParameter(key, value);
                }
            }
            return cleaned.build().toString();
        }

        @Override
        public boolean shouldOverrideUrlLoading(
            WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            if (isObsoleteListeningStyleUri(uri)) {
                // Reload without the retired listening-style parameter.
                view.evaluateJavascript(
                    "sessionStorage.removeItem('hasera_radio_mobile_path_v2');",
                    ignored -> view.loadUrl(withoutObsoleteListeningStyle(uri)));
                return true;
            }
            if (isGooglePlayBlockedUri(uri)) {
                return true;
            }
            String scheme = uri.getScheme();
            String host = uri.getHost();
            boolean internal =
                "https".equalsIgnoreCase(scheme) && host != null
                    && (RADIO_HOST.equalsIgnoreCase(host) || host.endsWith(".station.example"));
            if (internal) return false;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException error) {
                // No app on the device handles this link; stay on the page.
            }
            return true;
        }

    }

    boolean showUpdateCard(String versionLabel, String releaseNotes) {
        return false;
    }

}
