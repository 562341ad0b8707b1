/*
 * Shows a collector's dashboard. When the view is created, it reads the logged-in user's row from
 * the local database and shows the name. On every resume, it posts company, user id and session
 * token to a dashboard endpoint on an IO coroutine, then writes the period, target progress and
 * unhanded total on the UI thread. If the server reports the session as invalid, it blanks the
 * stored user row, shows the server's message and moves to the splash screen. The profile fields
 * must be filled in onCreateView before onResume sends them.
 */
package com.priretor.collectionapp

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.priretor.collectionapp.classes.HandlerApi
import com.priretor.collectionapp.classes.HandlerDatabase
import com.priretor.collectionapp.classes.HandlerPermission
import com.priretor.collectionapp.classes.HandlerUtilities
import com.google.android.material.card.MaterialCardView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class FragmentDashboard : Fragment() {
    internal lateinit var context:Context
    internal lateinit var activity:Activity
    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerPermission: HandlerPermission
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var collectorName: TextView
    private lateinit var collectionMonth: TextView
    private lateinit var collectionTarget: TextView
    private lateinit var collectionUnhanded: TextView
    private lateinit var collectionCard: MaterialCardView
    /**
     * These stay empty strings when no row is marked as logged in, and the request is still sent
     * with those empty values.
     */
    private var userId = ""
    private var userSession = ""
    private var companyStr = ""
    private var fullname = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_dashboard, null)
        context = requireContext()
        activity = requireActivity()
        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerUtilities = HandlerUtilities(context, activity)
        handlerPermission = HandlerPermission(context, activity)
        collectorName = view.findViewById(R.id.collector_name)
        collectionMonth = view.findViewById(R.id.collection_month)
        collectionTarget = view.findViewById(R.id.collection_target)
        collectionCard = view.findViewById(R.id.collection_card)
        // The dialog is shown through the child fragment manager, so it is tied to this fragment
        // rather than to the activity.
        collectionCard.setOnClickListener {
            // Handle card click
            val dataBottomFragment = DialogFragmentUnhandedCollection.newInstance()
            dataBottomFragment.show(childFragmentManager, "UNHANDED_COLLECTION")
        }
        collectionUnhanded = view.findViewById(R.id.total_collection_unhanded)
        retrieveProfile()
        return view
    }

    /**
     * Only the first row of the user table is read, and it is copied only when IS_LOGIN is exactly
     * "YES". Otherwise the fields keep their earlier values, and the name label is still set, so
     * it may be blank.
     */
    private fun retrieveProfile() {
        val checkCursor: Cursor = handlerDatabase.getAllData("user")
        if (checkCursor.count > 0) {
            if (checkCursor.moveToFirst()) {
                if (checkCursor.getString(checkCursor.getColumnIndexOrThrow("IS_LOGIN")) == "YES") {
                    userId = checkCursor.getString(checkCursor.getColumnIndexOrThrow("USERID"))
                    userSession = checkCursor.getString(checkCursor.getColumnIndexOrThrow("TOKEN"))
                    companyStr = checkCursor.getString(checkCursor.getColumnIndexOrThrow("COMPANY"))
                    fullname = checkCursor.getString(checkCursor.getColumnIndexOrThrow("FULLNAME"))
                }
            }
        }
        checkCursor.close()

        collectorName.text = fullname
    }

    private fun retrieveDashboardAsync() {
        // The three string resources and the file name are joined with no separator added, so the
        // resources must already carry any slashes the address needs.
        val urlStr = "${resources.getString(R.string.api_url_main)}${resources.getString(R.string.api_url_version)}${resources.getString(R.string.api_url_collection)}dashboard.php"
        val postData = JSONObject()
        postData.put("company", companyStr)
        postData.put("user_id", userId)
        postData.put("session_token", userSession)

        lifecycleScope.launch(Dispatchers.IO) {
            // Only index 1 of the result is used as the response body here.
            val result: Array<String?> = handlerApi.httpPostJson(urlStr, postData)
            val contentStr = result[1]
            // Malformed JSON or a missing key raises JSONException, which is only printed, so the
            // dashboard views keep their previous text.
            try {
                // Parse the response
                val contentObject = JSONObject(contentStr)
                val sessionJson = contentObject.getJSONObject("session")
                if (sessionJson.getString("status") == "YES") {
                    val dashboardObject = contentObject.getJSONObject("dashboard")
                    val targetObject = dashboardObject.getJSONObject("collector_target")
                    // Views may only be touched on the main thread, and this coroutine runs on the
                    // IO dispatcher, so the update is posted back.
                    activity.runOnUiThread {
                        collectionMonth.text = targetObject.getString("current_period")
                        // For example, total_collected "1500" and total_amount "5000" display as
                        // "1500/5000".
                        collectionTarget.text = "${targetObject.getString("total_collected")}/${targetObject.getString("total_amount")}"
                        collectionUnhanded.text = dashboardObject.getString("total_unreturn_payment")
                    }
                }
                else
                {
                    // Session is no longer valid: clear the stored login and go back to the splash screen
                    val contentValues = ContentValues().apply {
                        put("USERID", "")
                        put("USERNAME", "")
                        put("FULLNAME", "")
                        put("EMAIL", "")
                        put("CONTACT", "")
                        put("COMPANY", "")
                        put("BRANCH", "")
                        put("WAREHOUSE", "")
                        put("ZONE", "")
                        put("IMAGE", "")
                        put("TOKEN", "")
                        put("FIREBASE", "")
                        put("IS_LOGIN", "NO")
                    }
                    // The database write runs on the IO coroutine before any UI work. This ensures
                    // the login is already marked NO when the splash screen starts.
                    handlerDatabase.updateData(contentValues, "user")
                    activity.runOnUiThread {
                        Toast.makeText(context, sessionJson.getString("message"), Toast.LENGTH_SHORT).show()
                        // The one-second delay lets the toast appear before the activity finishes
                        // and the splash screen opens.
                        Handler(Looper.getMainLooper()).postDelayed({
                            val intent = Intent(context, ActivitySplash::class.java)
                            startActivity(intent)
                            activity.finish()
                        }, 1000)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    override fun onResume() {
        // A fresh request is sent each time the fragment resumes, so the figures refresh whenever
        // the user returns to it.
        super.onResume()
        retrieveDashboardAsync()
    }

}
