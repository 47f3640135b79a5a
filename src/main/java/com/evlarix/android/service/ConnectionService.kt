package com.evlarix.android.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.evlarix.android.MainActivity
import com.evlarix.android.R

/**
 * Foreground service that keeps the process alive while the user has
 * the keep-connected setting switched on.
 *
 * The service publishes a low-importance persistent notification — it
 * must NOT vibrate, beep, or pop heads-up. It only shows that the app
 * is listening, plus the handle, user id, queue size and WS status it
 * was started with.
 */
class ConnectionService : Service() {
    companion object {
        private const val TAG = "EvlarixConnSvc"
        const val CHANNEL_ID = "evlarix-connection"
        const val NOTIF_ID = 1001
        const val ACTION_STOP_FROM_NOTIF =
            "com.evlarix.android.action.STOP_CONNECTION"
        // Intent extras shown in the notification text.
        const val EXTRA_HANDLE = "handle"
        const val EXTRA_USERID = "userid"
        const val EXTRA_QUEUED = "queued"
        const val EXTRA_WS_STATUS = "ws_status"
        // SharedPreferences key used by the notification's "Stop" action
        // to flip the user's keep-connected toggle off. We write directly
        // here so the disable survives even if the activity never gets
        // reopened.
        const val PREFS_NAME = "evlarix"
        /**
         * Written only by the Stop path below. The flag records that the user turned
         * keep-connected off from the notification.
         */
        const val PREF_DISABLED_BY_NOTIF = "keep_connected_disabled_by_notif"

        /**
         * Each call delivers a new onStartCommand, which replaces the one notification under
         * NOTIF_ID with these values.
         */
        fun start(
            context: Context,
            handle: String,
            userid: String,
            queued: Int = 0,
            wsStatus: String = "",
        ) {
            val i = Intent(context, ConnectionService::class.java).apply {
                putExtra(EXTRA_HANDLE, handle)
                putExtra(EXTRA_USERID, userid)
                putExtra(EXTRA_QUEUED, queued)
                putExtra(EXTRA_WS_STATUS, wsStatus)
            }
            try {
                // A start made this way must reach startForeground within the platform deadline.
                // onStartCommand does that before any other branch.
                ContextCompat.startForegroundService(context, i)
            } catch (e: Throwable) {
                // The platform may reject the launch; log it so a denial
                // does not crash the host process.
                Log.w(TAG, "startForegroundService failed: ${e.message}")
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ConnectionService::class.java))
        }

        /**
         * Pick the foreground-service type passed to startForeground on
         * API 29+.
         */
        internal fun pickFgsType(sdkInt: Int): Int =
            if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // API 34+: special-use type.
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            } else {
                // API 29-33: DATA_SYNC type.
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A START_STICKY restart hands back a null intent, so every field falls back to empty or 0
        // and the notification shows generic text.
        val handle = intent?.getStringExtra(EXTRA_HANDLE).orEmpty()
        val userid = intent?.getStringExtra(EXTRA_USERID).orEmpty()
        val queued = intent?.getIntExtra(EXTRA_QUEUED, 0) ?: 0
        val wsStatus = intent?.getStringExtra(EXTRA_WS_STATUS).orEmpty()

        val notif = buildNotification(handle, userid, queued, wsStatus)
        // The three-argument startForeground with a service type exists from API 29, so only those
        // levels call pickFgsType.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notif, pickFgsType(Build.VERSION.SDK_INT))
        } else {
            startForeground(NOTIF_ID, notif)
        }

        // The "Stop" action arrives as an explicit intent.
        // Acknowledge it, write the user's intent to prefs so the
        // service stays down, and tear ourselves + the foreground
        // state down.
        if (intent?.action == ACTION_STOP_FROM_NOTIF) {
            // apply() writes asynchronously but keeps the flag across process death, so the off
            // choice persists without the activity.
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                .putBoolean(PREF_DISABLED_BY_NOTIF, true)
                .apply()
            // STOP_FOREGROUND_REMOVE also removes the notification just posted above.
            // START_NOT_STICKY keeps the system from recreating the service after stopSelf.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return Service.START_NOT_STICKY
        }
        // START_STICKY lets the system recreate the service after a kill. The restart arrives with
        // a null intent.
        return Service.START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun ensureChannel() {
        val mgr = getSystemService(NotificationManager::class.java)
        // A channel's importance, sound and vibration are fixed once created, so edits below do
        // not reach installs that already have it.
        if (mgr.getNotificationChannel(CHANNEL_ID) != null) return
        // IMPORTANCE_LOW = no sound, no heads-up, persistent in the
        // shade. That's literally what we want; we are not surfacing
        // anything time-sensitive in this notification.
        val ch = NotificationChannel(
            CHANNEL_ID,
            "Evlarix — running",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description =
                "Persistent notification while Evlarix is connected in the background.  " +
                "No sound — only shows that the app is listening for incoming blurts."
            setShowBadge(false)
            enableVibration(false)
            setSound(null, null)
        }
        mgr.createNotificationChannel(ch)
    }

    private fun buildNotification(
        handle: String,
        userid: String,
        queued: Int,
        wsStatus: String,
    ): Notification {
        // Tap → open MainActivity (so user can navigate to the rest of
        // the app). SINGLE_TOP so the existing activity gets the intent
        // instead of a new copy stacking up.
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val openPi = PendingIntent.getActivity(
            this, 0, openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // "Stop" action — flips the user's keep-connected toggle off via
        // a fresh intent to this same service.
        val stopIntent = Intent(this, ConnectionService::class.java)
            .setAction(ACTION_STOP_FROM_NOTIF)
        // Request code 1 and the service target keep this PendingIntent separate from the content
        // intent (code 0).
        val stopPi = PendingIntent.getService(
            this, 1, stopIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val title = if (handle.isNotBlank()) "Evlarix — $handle" else "Evlarix is listening"
        // Parts are joined with " · " and only non-blank parts are shown. For example userid "u1",
        // queued 3 and status "open" give "u1 · 3 queued · open". Queued 0 or negative is omitted,
        // and with no parts the fallback line is used.
        val text = buildString {
            if (userid.isNotBlank()) append(userid)
            if (queued > 0) {
                if (isNotEmpty()) append(" · ")
                append("$queued queued")
            }
            if (wsStatus.isNotBlank()) {
                if (isNotEmpty()) append(" · ")
                append(wsStatus)
            }
            if (isEmpty()) append("Receiving blurts in the background")
        }

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher_round)
            .setContentIntent(openPi)
            .setOngoing(true)
            // LOW importance → no heads-up, no sound, but the shade
            // shows it. PRIORITY_LOW mirrors that on older API levels
            // that look at the priority field directly.
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setShowWhen(false)
            .setSilent(true)
            .addAction(0, "Stop", stopPi)
            .build()
    }
}
