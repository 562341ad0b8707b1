package com.priretor.collectionapp.classes

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import java.security.MessageDigest

class HandlerUtilities(var context: Context, var activity: Activity) {

    /**
     * Lower-case hex MD5 of the UTF-8 text, e.g. "abc" gives 900150983cd24fb0d6963f7d28e17f72.
     */
    fun md5(text: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Enables or disables the view and every view below it.
     */
    fun setAllViewsEnability(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                setAllViewsEnability(view.getChildAt(i), enabled)
            }
        }
    }
}
