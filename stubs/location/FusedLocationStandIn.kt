// Stand-in for the fused location provider (Google Play services' FusedLocationProviderClient), which
// Robolectric cannot run: there are no Play services on the host. It is a Robolectric shadow of
// LocationServices, registered by tests with @Config(shadows = [FusedLocationStandIn::class]); the
// client it hands out answers every last-location and current-location call with the position the
// test set (null when none is set). It is not a GPS and has no other behaviour.
package com.evlarix.stubs.location

import android.content.Context
import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy

@Implements(LocationServices::class)
class FusedLocationStandIn {
    companion object {
        /** The position every call answers with. */
        @Volatile var position: Location? = null

        fun moveTo(lat: Double, lng: Double, accuracyM: Float = 5f) {
            position = Location("stand-in").apply {
                latitude = lat
                longitude = lng
                accuracy = accuracyM
                time = System.currentTimeMillis()
            }
        }

        private val client = Proxy.newProxyInstance(
            FusedLocationProviderClient::class.java.classLoader,
            arrayOf(FusedLocationProviderClient::class.java),
        ) { _, method, _ ->
            when (method.name) {
                "getLastLocation", "getCurrentLocation" -> Tasks.forResult(position)
                "toString" -> "FusedLocationStandIn client"
                "hashCode" -> 0
                "equals" -> false
                else -> throw UnsupportedOperationException("stand-in fused client: ${method.name}")
            }
        } as FusedLocationProviderClient

        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = client
    }
}
