/*
 * Shows the splash screen, decides from the locally stored user row whether a session exists, and
 * routes to the login or main screen after a fixed delay. onCreate first reads the stored row
 * synchronously with retrieveProfile, which fills userId, userSession and companyStr. It then
 * starts a company-list download that runs independently of navigation. With a stored user,
 * retrieveProfileAsync checks the session on the server, refreshes or clears the row, starts the
 * general-profile download and schedules navigation; without one, the login screen is scheduled
 * directly. Network work runs in lifecycleScope on the IO dispatcher, while each navigation is
 * posted to the main looper.
 */
package com.priretor.collectionapp

import android.app.Activity
import android.app.ActivityOptions
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.priretor.collectionapp.classes.HandlerApi
import com.priretor.collectionapp.classes.HandlerDatabase
import com.priretor.collectionapp.classes.HandlerFiles
import com.priretor.collectionapp.classes.HandlerPhoto
import com.priretor.collectionapp.classes.HandlerUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class ActivitySplash : AppCompatActivity() {

    private lateinit var logo: ShimmerImageView
    val LOGO_IMAGE = "logoAnim"
    /**
     * Delay in milliseconds before any navigation. In the logged-in path it counts from when the
     * profile response arrives, so a reply at 1200 ms leads to navigation about 4700 ms after
     * launch.
     */
    private val SPLASH_TIME_OUT: Int = 3500
    /**
     * These stay empty unless retrieveProfile finds a first user row with IS_LOGIN set to YES; an
     * empty userId is what selects the login path in onCreate.
     */
    private var userId: String = ""
    private var userSession: String = ""
    private var companyStr: String = ""

    /**
     * These hold the activity itself so that code inside coroutine blocks, where this refers to
     * the coroutine scope, can still pass it to Toast, Intent and the transition options.
     */
    private lateinit var context: Context
    private lateinit var activity: Activity
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerApi : HandlerApi
    private lateinit var handlerPhoto : HandlerPhoto
    private lateinit var handlerFiles : HandlerFiles

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        context = this
        activity = this
        handlerUtilities = HandlerUtilities(this, this)
        handlerDatabase = HandlerDatabase(this)
        handlerApi = HandlerApi(this, this)
        handlerPhoto = HandlerPhoto(this, this)
        handlerFiles = HandlerFiles(this, this)

        logo = findViewById(R.id.logo)

        // Must run before the branch below and before retrieveProfileAsync, since both read the
        // fields it fills.
        retrieveProfile()

        // Not awaited: the company download may finish before or after navigation, and its result
        // only lands in a file.
        retrieveCompanyAsync()

        if (userId.isNotEmpty()){
            retrieveProfileAsync()
        } else {
            // This method will be executed once the timer is over
            Handler(Looper.getMainLooper()).postDelayed({
                logo.stopAnimation()
                val intent = Intent(this, ActivityLogin::class.java)
                // Pairs the logo view with the view named logo_anim in the next screen's layout,
                // so the logo appears to carry across the transition.
                val options = ActivityOptions.makeSceneTransitionAnimation(
                    this,
                    logo,
                    "logo_anim"
                )
                startActivity(intent, options.toBundle())
            }, SPLASH_TIME_OUT.toLong())
        }
    }

    private fun retrieveCompanyAsync(){

        val urlParam = resources.getString(R.string.api_url_main) +
                resources.getString(R.string.api_url_version) +
                "company.php"

        /*retrieve data into json*/
        val jsonObject = JSONObject()
        lifecycleScope.launch(Dispatchers.IO) {
            // Element 1 of the returned array is treated as the response body. Anything that is
            // not a JSON object with a company array is caught below, and the file is left
            // unwritten.
            val contentStr = handlerApi.httpPostJson(urlParam, jsonObject)[1]
            try {
                val contentObject = JSONObject(contentStr)
                val coaArray = contentObject.getJSONArray("company")
                handlerFiles.writeFile("GENERAL", "company.json", coaArray.toString())
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    private fun retrieveProfile(){

        // Only the first row of the user table is read; an empty table leaves all three fields
        // empty.
        val cursor = handlerDatabase.getAllData("user")

        /*retrieve logged-in user from local database*/
        if (cursor.count > 0 && cursor.moveToFirst()){

            if (cursor.getString(cursor.getColumnIndexOrThrow("IS_LOGIN")) == "YES"){
                userId = cursor.getString(cursor.getColumnIndexOrThrow("USERID"))
                userSession = cursor.getString(cursor.getColumnIndexOrThrow("TOKEN"))
                companyStr = cursor.getString(cursor.getColumnIndexOrThrow("COMPANY"))
            }
        }
        cursor.close()
    }

    private fun retrieveProfileAsync(){

        val apiUrl = resources.getString(R.string.api_url_main) +
                    resources.getString(R.string.api_url_version) +
                    "profile.php"

        /*retrieve data into json*/
        val jsonObject = JSONObject()
        // The request carries the stored company, user id and token so the server can accept or
        // refuse the session.
        jsonObject.put("company", companyStr)
        jsonObject.put("user_id", userId)
        jsonObject.put("session_token", userSession)

        lifecycleScope.launch(Dispatchers.IO) {
            val contentStr = handlerApi.httpPostJson(apiUrl, jsonObject)[1]

            try {
                val contentObject = JSONObject(contentStr)
                val sessionObject = contentObject.getJSONObject("session")
                val status = sessionObject.getString("status")

                if (status == "YES"){

                    // If profile or any of its three fields is missing, getString throws before
                    // updateData runs. The row then stays unchanged and the catch block opens the
                    // main screen.
                    val profileObject = contentObject.getJSONObject("profile")

                    /*update profile fields*/
                    val contentValues = ContentValues().apply {
                        put("FULLNAME", profileObject.getString("full_name"))
                        put("EMAIL", profileObject.getString("email"))
                        put("IMAGE", profileObject.getString("image"))
                    }

                    // update user record in SQLite database
                    handlerDatabase.updateData(contentValues, "user")

                    // Started in its own coroutine and not awaited, so navigation does not wait
                    // for the general profile files.
                    retrieveGeneralProfileAsync()

                    // This method will be executed once the timer is over
                    Handler(Looper.getMainLooper()).postDelayed({
                        logo.stopAnimation()
                        Toast.makeText(context, "Welcome back ${profileObject.getString("full_name")}", Toast.LENGTH_SHORT).show()
                        val intent = Intent(context, ActivityMain::class.java)
                        val options = ActivityOptions.makeSceneTransitionAnimation(
                            activity,
                            logo,
                            "logo_anim"
                        )
                        startActivity(intent, options.toBundle())
                    }, SPLASH_TIME_OUT.toLong())

                } else {

                    /*clear local data if unauthorized login*/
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

                    // update user record in SQLite database
                    handlerDatabase.updateData(contentValues, "user")

                    // This method will be executed once the timer is over
                    Handler(Looper.getMainLooper()).postDelayed({
                        logo.stopAnimation()
                        Toast.makeText(context, sessionObject.getString("message"), Toast.LENGTH_SHORT).show()
                        val intent = Intent(context, ActivityLogin::class.java)
                        val options = ActivityOptions.makeSceneTransitionAnimation(
                            activity,
                            logo,
                            "logo_anim"
                        )
                        startActivity(intent, options.toBundle())
                    }, SPLASH_TIME_OUT.toLong())

                }

            } catch (e: JSONException) {
                e.printStackTrace()
                // No readable answer, as when offline: the session was not refused, so the stored
                // login stands and the main screen opens.
                Handler(Looper.getMainLooper()).postDelayed({
                    logo.stopAnimation()
                    val intent = Intent(context, ActivityMain::class.java)
                    val options = ActivityOptions.makeSceneTransitionAnimation(
                        activity,
                        logo,
                        "logo_anim"
                    )
                    startActivity(intent, options.toBundle())
                }, SPLASH_TIME_OUT.toLong())
            }
        }

    }

    //load general profile (company detail, payment mode, bank) from server asynchronously
    private fun retrieveGeneralProfileAsync(){

        // Unlike the other two requests, this URL adds the collection path segment before the
        // script name.
        val urlParam = resources.getString(R.string.api_url_main) +
                resources.getString(R.string.api_url_version) +
                resources.getString(R.string.api_url_collection) +
                "general_profile.php"

        /*retrieve data into json*/
        val jsonObject = JSONObject()
        jsonObject.put("company", companyStr)
        jsonObject.put("user_id", userId)
        jsonObject.put("session_token", userSession)

        lifecycleScope.launch(Dispatchers.IO) {
            val contentStr = handlerApi.httpPostJson(urlParam, jsonObject)[1]

            try {
                val contentObject = JSONObject(contentStr)
                val sessionObject = contentObject.getJSONObject("session")
                val status = sessionObject.getString("status")

                // Any other status writes nothing and leaves earlier files in place.
                if (status == "YES"){

                    // The three files are written in order, so a missing key stops the rest. If
                    // payment_mode is absent, company_detail.json is already rewritten while
                    // payment_mode.json and bank.json keep their previous contents.
                    val generalObject = contentObject.getJSONObject("general_profile")

                    //json object of company
                    val companyDetailObject = generalObject.getJSONObject("company_detail")
                    handlerFiles.writeFile("GENERAL", "company_detail.json", companyDetailObject.toString())

                    //json array of payment mode
                    val paymentModeArray = generalObject.getJSONArray("payment_mode")
                    handlerFiles.writeFile("GENERAL", "payment_mode.json", paymentModeArray.toString())

                    //json array of bank
                    val bankArray = generalObject.getJSONArray("bank")
                    handlerFiles.writeFile("GENERAL", "bank.json", bankArray.toString())

                }

            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

    }

}
