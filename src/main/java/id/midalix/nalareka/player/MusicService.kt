/*
 * Runs playback as a foreground service that wraps the shared ExoPlayer from PlayerManager in a
 * MediaSession so controllers can reach it. onCreate publishes the running instance in the
 * companion and registers the low-importance notification channel. Each start command then reads
 * the player, rebuilds the session and posts the notification, which relies on that channel
 * already existing. If PlayerManager has no player yet, the service stays started without a
 * session or foreground notification. PlayerManager.release stops the service through the
 * published instance.
 */
package id.midalix.nalareka.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.annotation.OptIn
import androidx.core.app.NotificationCompat
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import id.midalix.nalareka.MainActivity
import id.midalix.nalareka.R

/**
 * Foreground media service.
 * Provides MediaSession + foreground notification.
 */
class MusicService : MediaSessionService() {

    private var mediaSession: MediaSession? = null
    private var notificationManager: NotificationManager? = null
    private var exoPlayer: ExoPlayer? = null

    companion object {
        const val CHANNEL_ID = "midalix_player_channel"
        const val NOTIFICATION_ID = 101
        private const val TAG = "MusicService"
        /**
         * Set in onCreate and cleared in onDestroy, so it is non-null only while the service
         * exists.
         */
        var instance: MusicService? = null
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        createNotificationChannel()
        Log.d(TAG, "onCreate: service instance set")
    }

    @OptIn(UnstableApi::class)
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Use the single ExoPlayer instance from PlayerManager
        exoPlayer = PlayerManager.getPlayer()
        if (exoPlayer != null) {
            Log.d(TAG, "ExoPlayer instance obtained from PlayerManager")
            
            // Create MediaSession. A start after PlayerManager built a new player replaces the old
            // session, released first since session ids must be unique.
            mediaSession?.release()
            mediaSession = MediaSession.Builder(this, exoPlayer!!).build()
            
            // Create notification
            startForeground(NOTIFICATION_ID, createNotification())
            Log.d(TAG, "Foreground service started with MediaSession")
        } else {
            Log.w(TAG, "ExoPlayer instance is null, waiting for PlayerManager to initialize")
        }
        
        // START_STICKY asks the system to recreate the service after it is killed; that restart
        // reads PlayerManager again and may find no player.
        return START_STICKY
    }

    @UnstableApi
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        // Stays null until a start command found a player, so controllers connecting earlier get
        // no session.
        return mediaSession
    }

    override fun onBind(intent: Intent?): IBinder? {
        return super.onBind(intent)
    }

    private fun createNotification(): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single pending intent that opens
        // MainActivity on every notification built here.
        val pendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("midaLix")
            .setContentText("Memutar lagu...")
            .setSmallIcon(R.drawable.midalix)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "midaLix Player",
            NotificationManager.IMPORTANCE_LOW
        )
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager?.createNotificationChannel(channel)
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Intentionally empty; super is not called
    }

    override fun onDestroy() {
        instance = null
        // Only the session is released here, because the player belongs to PlayerManager and is
        // released by its own release().
        mediaSession?.release()
        super.onDestroy()
        Log.d(TAG, "MusicService destroyed")
    }
}
