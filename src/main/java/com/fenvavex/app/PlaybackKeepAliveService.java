/*
 * Runs as a started foreground service that keeps web playback going while it mirrors the page's
 * player state in a media notification and a MediaSession. Each start command may carry an
 * UPDATE_MEDIA intent; the latest one is kept in media, and buildMediaPanel reads it on every
 * start to refresh the session's metadata and playback state and to rebuild the panel. Panel
 * buttons and session transport controls both end up as MEDIA_COMMAND broadcasts built by
 * mediaCommand, so one receiver handles every control. onCreate must run before any start command,
 * because buildMediaPanel uses the session it creates.
 */
package com.fenvavex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.IBinder;

// Keeps web playback alive in the foreground and mirrors the page's player in a media panel.
public final class PlaybackKeepAliveService extends Service {
    /**
     * Used both to create the channel in onCreate and to post to it in buildMediaPanel, so the two
     * must match.
     */
    private static final String CHANNEL_ID = "playback";
    /**
     * Every start command calls startForeground with this same id, so each rebuild replaces the
     * one panel rather than adding another.
     */
    private static final int NOTIFICATION_ID = 1404;

    private MediaSession session;
    /**
     * Starts as an empty Intent so a start command without UPDATE_MEDIA still builds a panel:
     * extras read as null titles, zero times and false flags, which shows "Play" and no favorite
     * control.
     */
    private Intent media = new Intent();

    @Override
    public void onCreate() {
        super.onCreate();
        // Low importance keeps the ongoing panel from sounding or popping up on each rebuild.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
            CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        session = new MediaSession(this, "FenvaVex:Playback");
        // The session's transport controls press the page's own controls, like the panel's buttons.
        session.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                sendMediaCommand("play");
            }

            @Override
            public void onPause() {
                sendMediaCommand("pause");
            }

            @Override
            public void onSkipToNext() {
                sendMediaCommand("next");
            }

            @Override
            public void onSkipToPrevious() {
                sendMediaCommand("previous");
            }

            @Override
            public void onCustomAction(String action, Bundle extras) {
                sendMediaCommand(action);
            }
        });
        // The session must be active to receive transport controls from outside the panel.
        session.setActive(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Other start intents, such as the plain start, leave the last reported track in place and
        // only re-post the panel.
        if (intent != null && "com.fenvavex.app.action.UPDATE_MEDIA".equals(intent.getAction())) {
            media = intent;
        }
        startForeground(NOTIFICATION_ID, buildMediaPanel());
        // If the system kills the service, it is not recreated; the next start command from the
        // page brings it back.
        return START_NOT_STICKY;
    }

    private Notification buildMediaPanel() {
        boolean playing = media.getBooleanExtra("playing", false);
        boolean favorite = media.getBooleanExtra("favorite", false);
        boolean loop = media.getBooleanExtra("loop", false);
        boolean nonStop = media.getBooleanExtra("non_stop", false);
        session.setMetadata(new MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, media.getStringExtra("title"))
            .putString(MediaMetadata.METADATA_KEY_ARTIST, media.getStringExtra("artist"))
            .putString(MediaMetadata.METADATA_KEY_ALBUM, media.getStringExtra("album"))
            .putString(MediaMetadata.METADATA_KEY_ART_URI, media.getStringExtra("artwork"))
            .putString(MediaMetadata.METADATA_KEY_MEDIA_URI, media.getStringExtra("share_url"))
            .putLong(MediaMetadata.METADATA_KEY_DURATION, media.getLongExtra("duration", 0L))
            .build());
        // The builder is handed to addControl below so the custom actions collect on it; it is
        // built only after all of them are added.
        PlaybackState.Builder state = new PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
            .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                media.getLongExtra("position", 0L), playing ? 1f : 0f);
        Notification.Builder panel = new Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(media.getStringExtra("title"))
            .setContentText(media.getStringExtra("artist"))
            .setSubText(media.getStringExtra("album"))
            .setContentIntent(PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setStyle(new Notification.MediaStyle()
                .setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2));
        // A null state keeps these three off the session's custom actions, since the session
        // already offers them through setActions and the callback.
        addControl(panel, null, "previous", "Previous", android.R.drawable.ic_media_previous);
        addControl(panel, null, "play_pause", playing ? "Pause" : "Play",
            playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        addControl(panel, null, "next", "Next", android.R.drawable.ic_media_next);
        // Favorite is added only for a signed-in listener, so loop, non-stop and share shift down
        // by one index when it is absent.
        if (media.getBooleanExtra("logged_in", false)) {
            addControl(panel, state, "favorite", favorite ? "Favorite: on" : "Favorite: off",
                favorite ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
        }
        addControl(panel, state, "loop", loop ? "Loop: on" : "Loop: off",
            loop ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
        addControl(panel, state, "non_stop", nonStop ? "Non-stop: on" : "Non-stop: off",
            nonStop ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
        addControl(panel, state, "share", "Share", android.R.drawable.ic_menu_share);
        // Set after every addControl call so the session's state includes all custom actions added
        // above.
        session.setPlaybackState(state.build());
        return panel.build();
    }

    // One control, on the panel and, when given a state, as the session's custom action.
    private void addControl(
        Notification.Builder panel, PlaybackState.Builder state, String command, String title, int icon) {
        // The request code differs per command because the intents differ only in their extra;
        // PendingIntent treats such intents as equal, so with one code FLAG_UPDATE_CURRENT would
        // make every button send the last command.
        PendingIntent pressed = PendingIntent.getBroadcast(this, command.hashCode(), mediaCommand(command),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        panel.addAction(new Notification.Action.Builder(
            Icon.createWithResource(this, icon), title, pressed).build());
        // The session's custom action uses the command itself as its action string, so
        // onCustomAction can forward it unchanged.
        if (state != null) state.addCustomAction(command, title, icon);
    }

    // Limited to this package, so MainActivity's not-exported receiver takes it.
    private Intent mediaCommand(String command) {
        return new Intent("com.fenvavex.app.action.MEDIA_COMMAND")
            .setPackage(getPackageName())
            .putExtra("command", command);
    }

    private void sendMediaCommand(String command) {
        // Serves the session callback; panel buttons send the same intent through their
        // PendingIntents.
        sendBroadcast(mediaCommand(command));
    }

    @Override
    public void onDestroy() {
        // Removes the panel as well as leaving the foreground state, before the session it points
        // to is released.
        stopForeground(STOP_FOREGROUND_REMOVE);
        session.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
