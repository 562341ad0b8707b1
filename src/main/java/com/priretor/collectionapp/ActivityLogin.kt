/*
 * Shows a sign-in form and, on submit, runs a chain of network requests that log the user in and
 * cache their data. The company dropdown is filled from a JSON array stored in a local file.
 * loginAsync posts the credentials and, on success, saves the user id, company and session token
 * in the "user" table, then calls retrieveProfileAsync. That call stores the profile, starts
 * retrieveGeneralProfileAsync to write company, payment-mode and bank data to files, and opens
 * ActivityMain with a shared logo transition. While requests run, the form is disabled and the
 * progress bar shown; each failure path restores them. The title and card fade in, and permissions
 * are requested, only after the shared-element enter transition ends.
 */
package com.priretor.collectionapp

import android.app.Activity
import android.app.ActivityOptions
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.transition.Transition
import android.util.Log
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.priretor.collectionapp.classes.HandlerApi
import com.priretor.collectionapp.classes.HandlerDatabase
import com.priretor.collectionapp.classes.HandlerFiles
import com.priretor.collectionapp.classes.HandlerPermission
import com.priretor.collectionapp.classes.HandlerPhoto
import com.priretor.collectionapp.classes.HandlerUtilities
import com.google.android.material.card.MaterialCardView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textfield.MaterialAutoCompleteTextView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ActivityLogin : AppCompatActivity() {
    /**
     * Request code handed to getAllNeededPermission once the enter transition has finished.
     */
    private val PERMISSION_ID = 42

    private lateinit var handlerPermission: HandlerPermission
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerPhoto: HandlerPhoto
    private lateinit var handlerFiles: HandlerFiles

    private lateinit var mainFrame: FrameLayout
    private lateinit var progressBar: LinearProgressIndicator

    private lateinit var logo: ShimmerImageView
    private lateinit var title: TextView
    private lateinit var loginCard: MaterialCardView

    private lateinit var username: EditText
    private lateinit var password: EditText
    private lateinit var company: MaterialAutoCompleteTextView
    private lateinit var btnSignIn: Button

    private lateinit var activity: Activity
    private lateinit var context: Context

    val LOGO_IMAGE = "logoAnim"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Toasts inside runOnUiThread blocks use context because `this` there is the coroutine
        // scope, not the activity.
        activity = this
        context  =  this

        handlerPermission = HandlerPermission(this, this)
        handlerUtilities = HandlerUtilities(this, this)
        handlerDatabase = HandlerDatabase(this)
        handlerApi  =  HandlerApi(this, this)
        handlerPhoto = HandlerPhoto(this, this)
        handlerFiles = HandlerFiles(this, this)

        progressBar = findViewById(R.id.progress_bar)
        mainFrame = findViewById(R.id.mainframe)

        logo =  findViewById(R.id.logo)
        title = findViewById(R.id.title)
        loginCard = findViewById(R.id.login_card)

        username = findViewById(R.id.username)
        password = findViewById(R.id.password)
        company = findViewById(R.id.company)

        // company.json under GENERAL must hold a JSON array; JSONArray throws JSONException
        // otherwise, and nothing in onCreate catches it.
        val data = handlerFiles.readFile("GENERAL", "company.json")
        Log.d("TEST", data)

        val companyArray = JSONArray(data)
        val stringArray: MutableList<String> = mutableListOf()

        // Each element becomes one suggestion through toString, so ["A","B"] gives two entries; an
        // empty array leaves the dropdown with no suggestions.
        for (i in 0..<companyArray.length()) stringArray.add(companyArray.get(i).toString())
        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, stringArray)
        company.setAdapter(adapter)

        btnSignIn = findViewById(R.id.button_signin)
        btnSignIn.setOnClickListener {
            // All three fields must be non-empty; a value of only spaces still counts as filled
            // in.
            if (username.text.toString()  != "" && password.text.toString() != "" && company.text.toString() != ""){
                loginAsync()
            } else {
                Toast.makeText(this, "Please fill in before proceed", Toast.LENGTH_SHORT).show()
            }
        }
        // Registered after the views are looked up, because the listener fades in title and
        // loginCard.
        addTransitionListener()
    }

    private fun loginAsync(){
        progressBar.visibility = View.VISIBLE
        // Disabling every view under mainFrame, the sign-in button included, stops another tap
        // from starting a second login while this one runs.
        handlerUtilities.setAllViewsEnability(mainFrame, false)

        val urlStr = resources.getString(R.string.api_url_main) +
                                resources.getString(R.string.api_url_version) + "login.php"
        val postData = JSONObject()
        postData.put("company", company.text.toString())
        postData.put("username", username.text.toString())
        // The password is sent after passing through handlerUtilities.md5, not as typed.
        postData.put("password", handlerUtilities.md5(password.text.toString()))

        lifecycleScope.launch(Dispatchers.IO) {
            val asyncResponse = handlerApi.httpPostJson(urlStr, postData)
            // Only element 1 of the response is read and parsed as the JSON body; the other
            // elements are ignored here.
            val contentStr = asyncResponse[1]

           try{
               val mObject = JSONObject(contentStr).getJSONObject("login")
               // Only the exact string "YES" counts as success; any other status keeps the user on
               // this screen and shows the server's message.
               if (mObject.getString("status") == "YES"){

                   val contentValues = ContentValues()
                   contentValues.put("USERID", mObject.getString("user_id"))
                   contentValues.put("COMPANY", company.text.toString())
                   contentValues.put("TOKEN", mObject.getString("session_token"))
                   contentValues.put("IS_LOGIN", "YES")
                   // The token is saved before the profile request, so a later rejected session
                   // relies on retrieveProfileAsync blanking these columns again.
                   handlerDatabase.updateData(contentValues, "user")

                   // The progress bar and disabled form are left as they are, because
                   // retrieveProfileAsync continues the same loading state.
                   retrieveProfileAsync(mObject.getString("user_id"), mObject.getString("session_token"),
                                            company.text.toString())

                   runOnUiThread {
                       Toast.makeText(context, mObject.getString("message"), Toast.LENGTH_LONG).show()
                   }
               } else{
                   runOnUiThread {
                       handlerUtilities.setAllViewsEnability(mainFrame, true)
                       progressBar.visibility = View.GONE
                       Toast.makeText(context, mObject.getString("message"), Toast.LENGTH_SHORT).show()
                   }
               }

           }catch (jsonException: JSONException){
               // A malformed body or a missing key lands here; the form comes back without any
               // toast.
               runOnUiThread {
                   handlerUtilities.setAllViewsEnability(mainFrame, true)
                   progressBar.visibility = View.GONE
               }
                jsonException.printStackTrace()
           }
        }
    }

    /**
     * Second step of the login. It posts the user id and token to profile.php, and the "session"
     * status decides between storing the profile and navigating, or clearing the stored user.
     */
    private fun retrieveProfileAsync(userId: String, sessionStr: String,companyStr: String) {
        progressBar.visibility = View.VISIBLE
        handlerUtilities.setAllViewsEnability(mainFrame, false)

        val urlStr = resources.getString(R.string.api_url_main) +
                                resources.getString(R.string.api_url_version) + "profile.php"
        val postData = JSONObject()
        postData.put("company", companyStr)
        postData.put("user_id", userId)
        postData.put("session_token", sessionStr)

        lifecycleScope.launch(Dispatchers.IO){
            val asyncResponse = handlerApi.httpPostJson(urlStr, postData)
            val contentStr = asyncResponse[1]

            try{
                val objContent = JSONObject(contentStr)
                val sessionObj = objContent.getJSONObject("session")
                if (sessionObj.getString("status") == "YES"){
                    Log.w("STATUS", "YES")
                    // Missing "profile" or any of its three keys throws JSONException, which skips
                    // navigation and re-enables the form.
                    val profileObj = objContent.getJSONObject("profile")

                    val contentValues = ContentValues()
                    contentValues.put("FULLNAME",profileObj.getString("full_name"))
                    contentValues.put("EMAIL", profileObj.getString("email"))
                    contentValues.put("IMAGE", profileObj.getString("image"))
                    handlerDatabase.updateData(contentValues, "user")

                    // Started before navigation and not awaited, so ActivityMain may open before
                    // the general-profile files are written.
                    retrieveGeneralProfileAsync(userId, sessionStr, companyStr)

                    runOnUiThread {
                        // The shimmer is stopped before the logo acts as the shared element named
                        // "logo_anim" in the transition to ActivityMain.
                        logo.stopAnimation()
                        val intent = Intent(this@ActivityLogin, ActivityMain::class.java)
                        val options = ActivityOptions.makeSceneTransitionAnimation(this@ActivityLogin, logo, "logo_anim")
                        startActivity(intent, options.toBundle())
                    }

                }else{
                    // A rejected session overwrites every user column with an empty string and
                    // sets IS_LOGIN to NO, undoing what loginAsync saved.
                    val contentValues = ContentValues()
                    contentValues.put("USERID","")
                    contentValues.put("USERNAME", "")
                    contentValues.put("FULLNAME", "")
                    contentValues.put("EMAIL", "")
                    contentValues.put("CONTACT", "")
                    contentValues.put("COMPANY", "")
                    contentValues.put("BRANCH", "")
                    contentValues.put("WAREHOUSE", "")
                    contentValues.put("ZONE", "")
                    contentValues.put("IMAGE", "")
                    contentValues.put("TOKEN", "")
                    contentValues.put("FIREBASE", "")
                    contentValues.put("IS_LOGIN", "NO")
                    handlerDatabase.updateData(contentValues, "user")

                    runOnUiThread {
                        handlerUtilities.setAllViewsEnability(mainFrame, true)
                        progressBar.visibility = View.GONE
                        Toast.makeText(context, sessionObj.getString("message"), Toast.LENGTH_SHORT).show()
                    }
                }

            }catch (jsonException: JSONException){
                runOnUiThread {
                    handlerUtilities.setAllViewsEnability(mainFrame, true)
                    progressBar.visibility = View.GONE
                }
                jsonException.printStackTrace()
            }
        }
    }

    /**
     * Fetches general_profile.php under the extra api_url_collection path segment and stores its
     * parts only in files; it never touches the UI, and a non-YES status simply does nothing.
     */
    private fun retrieveGeneralProfileAsync(userId :String, userSession: String, companyStr: String){
        val urlStr =  resources.getString(R.string.api_url_main) +
                                resources.getString(R.string.api_url_version) +
                                    resources.getString(R.string.api_url_collection) + "general_profile.php"
        val postData = JSONObject()
        postData.put("company", companyStr)
        postData.put("user_id", userId)
        postData.put("session_token", userSession)

        // Unconfined runs this block on the caller's thread until its first suspension; here the
        // caller is the IO coroutine in retrieveProfileAsync.
        lifecycleScope.launch(Dispatchers.Unconfined) {
            val asyncResponse = handlerApi.httpPostJson(urlStr, postData)
            val contentStr = asyncResponse[1]

            try {
                val contentObject = JSONObject(contentStr)

                val sessionObject = contentObject.getJSONObject("session")
                if (sessionObject.getString("status") == "YES"){
                    val generalProfileObj = contentObject.getJSONObject("general_profile")

                    val companyDetailObject = generalProfileObj.getJSONObject("company_detail")
                    // The three files are written in order, so a missing key later in the object
                    // still leaves the files written before it in place.
                    handlerFiles.writeFile("GENERAL", "company_detail.json", companyDetailObject.toString())

                    val paymentModeArray = generalProfileObj.getJSONArray("payment_mode")
                    handlerFiles.writeFile("GENERAL", "payment_mode.json", paymentModeArray.toString())

                    val bankArray = generalProfileObj.getJSONArray("bank")
                    handlerFiles.writeFile("GENERAL", "bank.json", bankArray.toString())
                }

            }catch (jsonException: JSONException) {
                jsonException.printStackTrace()
            }
        }
    }


    /**
     * Without a shared-element enter transition, no listener is added, so the fade-ins and the
     * permission request never run from here.
     */
    fun addTransitionListener() {
        var  mTransition = window.sharedElementEnterTransition
        if (mTransition != null) mTransition.addListener(object : Transition.TransitionListener {
            override fun onTransitionEnd(transition: Transition) {
                title.fadeIn()
                loginCard.fadeIn()

                handlerPermission.getAllNeededPermission(PERMISSION_ID)
                // The listener removes itself so it fires only once. A cancelled transition also
                // removes it, but skips the fade-ins and the permission request.
                transition.removeListener(this)
            }

            override fun onTransitionStart(transition: Transition) {

            }

            override fun onTransitionCancel(transition: Transition) {
                transition.removeListener(this)
            }

            override fun onTransitionPause(transition: Transition) {
            }

            override fun onTransitionResume(transition: Transition) {
            }
        })
    }

    /**
     * fillAfter keeps the view at full opacity after the 300 ms default run instead of snapping
     * back to its starting alpha.
     */
    fun View.fadeIn(durationMillis: Long = 300) {
        val fadeIn = AlphaAnimation(0f, 1f)
        fadeIn.duration = durationMillis
        fadeIn.fillAfter = true
        this.startAnimation(fadeIn)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // finish() is called after the default back handling so this activity is closed when the
        // user leaves it with Back.
        finish()
    }
}
