package com.priretor.collectionapp.classes

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.app.ActivityCompat

/**
 * Keeps the device's last known position. Until one is found, both coordinates stay 0.
 */
class HandlerLocation(var context: Context, var activity: Activity) {
    private val PERMISSION_ID = 42
    private var latitude = 0.0
    private var longitude = 0.0

    /**
     * Takes the newest last known location of the enabled providers. Without a location permission
     * it asks for the missing permissions and keeps the previous position.
     */
    @SuppressLint("MissingPermission")
    fun getLastLocation() {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            HandlerPermission(context, activity).getAllNeededPermission(PERMISSION_ID)
            return
        }
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val location = locationManager.getProviders(true)
            .mapNotNull { locationManager.getLastKnownLocation(it) }
            .maxByOrNull { it.time } ?: return
        latitude = location.latitude
        longitude = location.longitude
    }

    /**
     * The position as "latitude,longitude", e.g. "3.139,101.6869".
     */
    fun getCurrentLocation(): String {
        return "$latitude,$longitude"
    }
}
