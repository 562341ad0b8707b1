/*
 * Checks a fixed set of Android permissions against the given context and collects every one that
 * is not yet granted, in the order the checks run. It then asks for all of them at once through
 * the activity, in a single request that carries the caller's request code. The user's answer
 * arrives later in that activity's onRequestPermissionsResult, tagged with the same code. When
 * nothing is missing, no request is made and so no callback follows.
 */
package com.priretor.collectionapp.classes

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat

/**
 * The context is only used to read the current grant state, while the activity is needed because
 * the request dialog must be shown from it.
 */
class HandlerPermission(var context: Context, var activity: Activity){


    /**
     * PERMISSION_ID is passed unchanged as the request code, so the caller can match it in
     * onRequestPermissionsResult. The method returns before the user answers.
     */
    fun getAllNeededPermission(PERMISSION_ID:Int) {
        // check which of the permissions used by the app are not granted yet
        val listPermissionNeeded: MutableList<String> = ArrayList()
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) listPermissionNeeded.add(Manifest.permission.CAMERA)
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) !=
            PackageManager.PERMISSION_GRANTED
        ) listPermissionNeeded.add(Manifest.permission.BLUETOOTH)
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) !=
            PackageManager.PERMISSION_GRANTED
        ) listPermissionNeeded.add(Manifest.permission.BLUETOOTH_ADMIN)
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) !=
            PackageManager.PERMISSION_GRANTED
        ) listPermissionNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE)
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.INTERNET) !=
            PackageManager.PERMISSION_GRANTED
        ) listPermissionNeeded.add(Manifest.permission.INTERNET)
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) !=
            PackageManager.PERMISSION_GRANTED
        ) listPermissionNeeded.add(Manifest.permission.READ_CONTACTS)
        if (ActivityCompat.checkSelfPermission(
                context, Manifest.permission.READ_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            listPermissionNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (ActivityCompat.checkSelfPermission(
                context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            listPermissionNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) {
            listPermissionNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) {
            listPermissionNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) !=
            PackageManager.PERMISSION_GRANTED) {
            listPermissionNeeded.add(Manifest.permission.BLUETOOTH_CONNECT)
        }

        // ask for all missing permissions
        if (listPermissionNeeded.isNotEmpty()) {
            // The request runs asynchronously. On return, none of the listed permissions can be
            // assumed granted yet.
            ActivityCompat.requestPermissions(activity, listPermissionNeeded.toTypedArray(), PERMISSION_ID)
        }
    }

}
