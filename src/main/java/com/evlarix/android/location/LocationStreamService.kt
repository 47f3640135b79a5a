package com.evlarix.android.location

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.evlarix.android.MainActivity
import com.evlarix.android.R

/**
 * Location-typed foreground service for live location sharing.
 *
 * - `onStartCommand()` posts a foreground notification ("Evlarix — sharing
 *   live location") and starts a 15-second tick loop.
 * - Each tick calls `FusedLocationProviderClient.getCurrentLocation`
 *   and forwards a non-null fix to the registered [VmHook] via
 *   `onLiveLocationTick`.
 * - The loop keeps rescheduling only while the hook reports that
 *   streaming is active.
 * - `onDestroy()` cancels the loop.
 *
 * The service holds no direct reference to a ViewModel; instead a
 * [VmHook] is registered in the single static `vmRef` slot.
 */
class LocationStreamService : Service() {

    interface VmHook {
        /** Called on each tick that produced a location fix. */
        fun onLiveLocationTick(lat: Double, lon: Double, accuracyM: Float?)
        /** Read by the service to decide whether to stop the loop. */
        fun isLiveLocationStreaming(): Boolean
        /** Called by the service when the user taps "Stop sharing" in the
         *  notification. */
        fun stopLiveLocationStreaming(fromNotification: Boolean)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Ticks and location callbacks run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var pollRunnable: Runnable? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart redelivers a null intent, so the count falls back to 0.
        val recipientCount = intent?.getIntExtra(EXTRA_RECIPIENT_COUNT, 0) ?: 0
        val notif = buildNotification(recipientCount)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // startForeground runs before the stop-action check because a start through
            // startForegroundService must reach foreground promptly, even when it only carries the
            // stop action. From Q on the location type is declared.
            startForeground(
                NOTIF_ID,
                notif,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIF_ID,
                notif,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
            )
        } else {
            startForeground(NOTIF_ID, notif)
        }

        // The stop intent comes from the notification's PendingIntent. The hook runs its cleanup
        // before the service stops itself.
        if (intent?.action == ACTION_STOP_FROM_NOTIF) {
            // Let the VM run its stop cleanup, then tear down the service.
            vmRef?.stopLiveLocationStreaming(true)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            // NOT_STICKY keeps the system from recreating a service the user stopped.
            return START_NOT_STICKY
        }

        // The first tick comes one interval after start, not at once. A repeated start replaces
        // the pending tick rather than adding another.
        scheduleNextTick(POLL_INTERVAL_MS)
        // STICKY lets the system recreate the service after a kill. The loop then needs a
        // registered hook to keep going.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // This drops only the pending tick. A location request already in flight can still call
        // the hook.
        pollRunnable?.let { handler.removeCallbacks(it) }
        pollRunnable = null
    }

    private fun scheduleNextTick(delayMs: Long) {
        // Removing the previous runnable keeps a single tick chain alive.
        pollRunnable?.let { handler.removeCallbacks(it) }
        val r = Runnable {
            tick()
            // vmRef is read again after the tick. A cleared or idle hook ends the loop, but the
            // service keeps running until it is stopped.
            val vm = vmRef
            if (vm != null && vm.isLiveLocationStreaming()) {
                scheduleNextTick(POLL_INTERVAL_MS)
            }
        }
        pollRunnable = r
        handler.postDelayed(r, delayMs)
    }

    private fun tick() {
        val vm = vmRef ?: return
        if (!vm.isLiveLocationStreaming()) return
        // Only FINE permission counts; with COARSE alone every tick is skipped.
        val hasPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        if (!hasPerm) {
            Log.i(TAG, "stream tick: skipped (no FINE_LOCATION permission)")
            return
        }
        val client = LocationServices.getFusedLocationProviderClient(this)
        // Permission can be revoked between the check and the call, hence the SecurityException
        // catch.
        try {
            val task = client.getCurrentLocation(
                Priority.PRIORITY_HIGH_ACCURACY,
                /* cancellationToken */ null,
            )
            // The fix arrives asynchronously. It is null when no location could be obtained, and
            // that case is only logged.
            task.addOnSuccessListener { loc ->
                Log.i(
                    TAG, "stream tick: location=${loc?.latitude},${loc?.longitude} " +
                        "accuracy=${loc?.accuracy} time=${loc?.time}",
                )
                if (loc != null) {
                    // Accuracy is passed as null when the fix carries none.
                    vm.onLiveLocationTick(loc.latitude, loc.longitude, if (loc.hasAccuracy()) loc.accuracy else null)
                }
            }.addOnFailureListener { err ->
                Log.w(TAG, "stream tick: getCurrentLocation failed: ${err.message}")
            }
        } catch (sec: SecurityException) {
            Log.w(TAG, "stream tick: SecurityException: ${sec.message}")
        }
    }

    private fun ensureChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        // An existing channel is left as is, so later edits to these settings do not reach
        // installed channels.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val ch = NotificationChannel(
                CHANNEL_ID,
                "Evlarix — sharing live location",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Persistent notification while Evlarix is sharing your live location with one or more contacts."
                setShowBadge(false)
                enableVibration(false)
                setSound(null, null)
            }
            nm.createNotificationChannel(ch)
        }
    }

    private fun buildNotification(recipientCount: Int): Notification {
        // Tap → bring MainActivity to the foreground.
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct.
        val openPi = PendingIntent.getActivity(
            this, 0, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // "Stop sharing" → start the same service with the stop action
        // so onStartCommand can route to vm.stopLiveLocationStreaming(true).
        val stopIntent = Intent(this, LocationStreamService::class.java).setAction(ACTION_STOP_FROM_NOTIF)
        val stopPi = PendingIntent.getService(
            this, 1, stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // 0 and 1 both read "1 contact"; 3 reads "3 contacts".
        val body = if (recipientCount == 0 || recipientCount == 1) "1 contact" else "$recipientCount contacts"
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Evlarix — sharing live location")
            .setContentText("Sharing with $body. Every 15 s; only when you move 10 m+.")
            .setSmallIcon(R.mipmap.ic_launcher_round)
            .setContentIntent(openPi)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setShowWhen(false)
            .setSilent(true)
            .addAction(0, "Stop sharing", stopPi)
            .build()
    }

    companion object {
        private const val TAG = "EvlarixLocSvc"
        const val CHANNEL_ID = "evlarix-location-stream"
        const val NOTIF_ID = 1002

        const val EXTRA_RECIPIENT_COUNT = "recipient_count"
        const val ACTION_STOP_FROM_NOTIF = "com.evlarix.android.action.STOP_LIVE_LOCATION"

        /** How often the service ticks for a fresh GPS fix. */
        const val POLL_INTERVAL_MS = 15_000L
        /** Displacement threshold in metres, as advertised in the notification text. */
        const val DIST_THRESHOLD_M = 10f

        /** Slot for the active VM hook; at most one per process. */
        @Volatile var vmRef: VmHook? = null

        fun start(context: Context, recipientCount: Int) {
            val i = Intent(context, LocationStreamService::class.java)
                .putExtra(EXTRA_RECIPIENT_COUNT, recipientCount)
            try {
                // Start failures are only logged, and the caller gets no signal.
                ContextCompat.startForegroundService(context, i)
            } catch (t: Throwable) {
                Log.w(TAG, "startForegroundService failed: ${t.message}")
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, LocationStreamService::class.java))
        }
    }
}
