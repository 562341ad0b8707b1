/*
 * Receives a result as a single string, a string list, or a string map.
 */
package com.priretor.collectionapp

import java.util.ArrayList
import java.util.HashMap

interface PResultCallback {
    fun sendResultValue(value: String)
    fun sendResultValue(value: ArrayList<String>)
    fun sendResultValue(value: HashMap<String, String>)
}
