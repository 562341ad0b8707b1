/*
 * Sends HTTP POST requests and reduces each outcome to a two-slot array: slot 0 is "YES" or "NO"
 * and slot 1 is the response body or an empty string. httpPost form-encodes a string map through
 * getPostString, while httpPostJson sends the text of a JSONObject. Both follow the same path:
 * open the connection, set headers, write the body, require status 200, then read the whole reply
 * as one string. Any exception along the way ends in "NO" with an empty body.
 */
package com.priretor.collectionapp.classes

import android.app.Activity
import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.io.BufferedReader
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class HandlerApi  constructor(var context: Context,var activity: Activity)  {

    /**
     * Callers check slot 0 for "YES" before reading slot 1; every exit path fills both slots, so
     * neither is null on return.
     */
    suspend fun httpPost(urlStr: String, postData:HashMap<String, String>): Array<String?> {
        Log.d("Data","Run")
        val data= arrayOfNulls<String>(2)
        // A non-200 status returns at once, skipping the body read.
        try {
            val url = URL(urlStr)
            // For the map {"a": "1 2"} this gives "a=1+2", because URLEncoder turns a space into a
            // plus sign.
            val postString = getPostString(postData)
            val postDataBytes = postString.toByteArray()
            val connection = url.openConnection() as HttpURLConnection
            connection.setRequestProperty(
                "Content-Type",
                "application/x-www-form-urlencoded; charset=UTF-8"
            )
            // The length is the byte count of the UTF-8 body, not the character count, so
            // multi-byte characters are measured correctly.
            connection.setRequestProperty("Content-Length", postDataBytes.size.toString())
            connection.setRequestProperty("Accept", "application/json")
            // The value is in milliseconds, so 300000 lets a read wait up to five minutes for
            // data.
            connection.readTimeout = 300000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.doInput = true
            Log.d("TEST", "METHOD: " + connection.requestMethod)
            // Opening the output stream connects the request, so all headers and the method must
            // already be set here; HttpURLConnection rejects header changes after connecting.
            val wr = DataOutputStream(connection.outputStream)
            wr.write(postDataBytes)
            wr.flush()
            wr.close()
            Log.d("Data", "Response: " + connection.responseCode)
            // Only exactly 200 counts as success; a 201 or 204 reply also returns "NO".
            if (connection.responseCode != 200) {
                Log.d("Data", "Connection Error")
                connection.disconnect()
                data[0]="NO"
                data[1]=""
                return data
            }
            try {
                val dis= DataInputStream(connection.inputStream)
                val bf = BufferedReader(InputStreamReader(dis))
                // use closes the reader, and readText collects the whole body into one string,
                // decoded with the platform default charset, which is UTF-8 on Android.
                val request = bf.use { it.readText() }
                connection.disconnect()
                dis.close()
                Log.d("Data 1", request)
                data[0]="YES"
                data[1]=request
            } catch (e: Exception) {
                Log.d("Data", "Exception 1")
                e.printStackTrace()
                data[0]="NO"
                data[1]=""
            }
        } catch (e: Exception) {
            Log.d("Data", "Exception 2")
            e.printStackTrace()
            data[0]="NO"
            data[1]=""
        }

        return data

    }

    /**
     * Same result array and flow as httpPost, but the body is the compact JSON text of postData
     * and no Content-Length is set.
     */
    suspend fun httpPostJson(urlStr: String, postData:JSONObject): Array<String?> {
        Log.d("Data","Run")
        val data= arrayOfNulls<String>(2)
        try {
            val url = URL(urlStr)

            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST";
            connection.setRequestProperty(
                "Content-Type",
                "application/json; charset=UTF-8"
            )
            connection.setRequestProperty("Accept", "application/json")
            connection.readTimeout = 300000
            connection.doOutput = true;
            connection.doInput = true;
            val wr = DataOutputStream(connection.outputStream)
            // UTF-8 bytes, as the Content-Type says.
            wr.write(postData.toString().toByteArray());
            wr.flush();
            wr.close();
            Log.d("Data", "Response: " + connection.responseCode)
            // The same strict 200 rule applies here.
            if (connection.responseCode != 200) {
                Log.d("Data", "Connection Error")
                connection.disconnect()
                data[0]="NO"
                data[1]=""
                return data
            }
            try {
                val dis= DataInputStream(connection.inputStream)
                val bf = BufferedReader(InputStreamReader(dis))
                val request = bf.use { it.readText() }
                connection.disconnect()
                dis.close()
                Log.d("Data 1", request)
                data[0]="YES"
                data[1]=request
            } catch (e: Exception) {
                Log.d("Data", "Exception 1")
                e.printStackTrace()
                data[0]="NO"
                data[1]=""
            }
        } catch (e: Exception) {
            Log.d("Data", "Exception 2")
            e.printStackTrace()
            data[0]="NO"
            data[1]=""
        }

        return data

    }

    /**
     * Joins pairs as key=value with "&" between them, both parts URL-encoded as UTF-8; for example
     * {"user": "a&b"} gives "user=a%26b". Pair order follows HashMap iteration, not insertion, and
     * an empty map gives an empty string.
     */
    private fun getPostString(params: HashMap<String, String>): String {
        val result = StringBuilder()
        var first = true
        for ((key, value) in params) {
            if (first) {
                first = false
            } else {
                result.append("&")
            }
            result.append(URLEncoder.encode(key, "UTF-8"))
            result.append("=")
            result.append(URLEncoder.encode(value, "UTF-8"))
        }
        return result.toString()
    }

}
