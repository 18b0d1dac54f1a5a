/*
 * Starts whichever activity the manifest marks as the launcher, gives it four seconds of looper
 * time, and prints the screen's state rather than asserting on it. It reports the WebView's loaded
 * URL and opacity, whether an ImageView cover is still present, any showing dialog with its
 * buttons, and whether the RadioPower bridge is registered.
 */
package com.fenvavex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

// Starts the app as Android's launcher does and prints what the screen holds.
// Run with: mvn -B -q test -Dtest=StartApp (it is not part of the default test run).
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Null when the manifest declares no launcher activity, which makes the next line throw.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Four seconds runs past the logo's fallback timeout, so a still-present cover shows it
        // was never removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));

        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        ViewGroup screen = (ViewGroup) root.getChildAt(0);
        WebView web = null;
        boolean cover = false;
        // Children are found by type, not by index, so the report holds whichever of the two views
        // are present.
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (screen.getChildAt(i) instanceof WebView) web = (WebView) screen.getChildAt(i);
            if (screen.getChildAt(i) instanceof ImageView) cover = true;
        }
        // Null when no dialog was ever shown, which the print below allows for.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("launched:   " + launch.getComponent().flattenToShortString());
        // Throws if the screen held no WebView, since web stays null.
        System.out.println("web view:   " + shadowOf(web).getLastLoadedUrl() + " (alpha " + web.getAlpha() + ")");
        System.out.println("logo cover: " + (cover ? "showing" : "gone"));
        System.out.println("dialog:     " + (dialog != null && dialog.isShowing()
            ? shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
                + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                + "] [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]"
            : "none"));
        System.out.println("javascript: RadioPower " + (shadowOf(web).getJavascriptInterface("RadioPower") != null
            ? "registered" : "missing"));
    }
}
