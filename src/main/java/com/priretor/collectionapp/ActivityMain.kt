/*
 * The activity hosts a navigation drawer and one fragment container, and swaps the dashboard,
 * collection report, customer list or setting screen into it when a drawer item is picked. On
 * creation it builds its helper objects, asks for permissions, wires the drawer views, fills the
 * drawer header from the local "user" table and adds the dashboard fragment. The screen title
 * lives in titleStr, which the drawer listener, the enter-transition listener and onResume copy
 * into titleView. Signing out blanks the stored user row, sets IS_LOGIN to "NO" and returns to the
 * splash activity.
 */
package com.priretor.collectionapp

import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.transition.Transition
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.priretor.collectionapp.classes.HandlerApi
import com.priretor.collectionapp.classes.HandlerDatabase
import com.priretor.collectionapp.classes.HandlerFiles
import com.priretor.collectionapp.classes.HandlerPermission
import com.priretor.collectionapp.classes.HandlerPhoto
import com.priretor.collectionapp.classes.HandlerUtilities
import com.google.android.material.navigation.NavigationView

class ActivityMain : AppCompatActivity() {

    /**
     * Request code handed to the permission helper when permissions are asked for at start-up.
     */
    private val PERMISSION_ID = 42

    /**
     * These three stay empty unless retrieveProfile finds a row whose IS_LOGIN is "YES";
     * userSession is read from the TOKEN column.
     */
    private var userId: String = ""
    private var userSession: String = ""
    private var companyStr: String = ""

    // Declare class objects
    private lateinit var handlerPermission: HandlerPermission
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerPhoto: HandlerPhoto
    private lateinit var handlerFiles: HandlerFiles

    // Declare UI objects
    private lateinit var mainframe: FrameLayout
    lateinit var titleView: TextView
    private lateinit var logo: ShimmerImageView
    private lateinit var navi: NavigationView
    private lateinit var headerNaviView: View
    private lateinit var profileImage: ImageView
    private lateinit var profileName: TextView
    private lateinit var profileEmail: TextView
    private lateinit var drawer: DrawerLayout
    private lateinit var menuButton: ImageButton
    lateinit var mainContainer: FrameLayout

    // Variables
    var fragment: Fragment? = null
    /**
     * Every fragment transaction in this activity, from the drawer and from addTransitionListener,
     * goes through this manager.
     */
    var fm: FragmentManager = supportFragmentManager
    /**
     * Starts empty, so titleView shows nothing until a drawer pick or the end of the enter
     * transition sets a name.
     */
    var titleStr: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The helpers are built before anything else, because retrieveProfile needs
        // handlerDatabase and handlerPhoto.
        this.handlerPermission = HandlerPermission(this, this)
        this.handlerUtilities = HandlerUtilities(this, this)
        this.handlerDatabase = HandlerDatabase(this)
        this.handlerApi = HandlerApi(this, this)
        this.handlerPhoto = HandlerPhoto(this, this)
        this.handlerFiles = HandlerFiles(this, this)

        handlerPermission.getAllNeededPermission(PERMISSION_ID)

        // Initialise UI objects
        mainframe = findViewById(R.id.mainframe)
        titleView = findViewById(R.id.title)
        logo = findViewById(R.id.logo)
        navi = findViewById(R.id.navi)

        // Initialise header view for navigation
        // Find the view
        headerNaviView = navi.getHeaderView(0)
        profileImage = headerNaviView.findViewById(R.id.profile_image)
        profileName = headerNaviView.findViewById(R.id.profile_name)
        profileEmail = headerNaviView.findViewById(R.id.profile_email)
        drawer = findViewById(R.id.drawer)
        menuButton = findViewById(R.id.menu_button)
        menuButton.setOnClickListener {
            drawer.openDrawer(GravityCompat.START)
        }

        mainContainer = findViewById(R.id.main_container)

        // Set the onclick listener for navigation bar
        navi.setNavigationItemSelectedListener { menuItem ->
            var fragChange = true
            when (menuItem.itemId) {
                R.id.dashboard -> {
                    Log.d("TEST", "DASHBOARD")
                    fragment = FragmentDashboard()
                    titleStr = "Dashboard"
                }
                R.id.collection_report -> {
                    Log.d("TEST", "COLLECTION REPORT")
                    fragment = FragmentCollectionReport()
                    titleStr = "Collection Report"
                }
                R.id.customer_list -> {
                    Log.d("TEST", "CUSTOMER LIST")
                    fragment = FragmentCustomerList()
                    titleStr = "Customer List"
                }
                R.id.setting -> {
                    Log.d("TEST", "SETTING")
                    fragment = FragmentSetting()
                    titleStr = "Setting"
                }
                R.id.logout -> {
                    fragChange = false
                    Log.d("TEST", "Sign Out")
                    val dialogBuilder = AlertDialog.Builder(this, R.style.RoundedCornersDialog)
                    dialogBuilder.setTitle("Warning")
                    dialogBuilder.setMessage("You are about to sign out")
                    // signingout runs only on Proceed; Cancel just closes the dialog and the user
                    // stays signed in.
                    dialogBuilder.setPositiveButton("Proceed") { dialog, which ->
                        dialog.dismiss()
                        signingout()
                    }

                    dialogBuilder.setNegativeButton("Cancel") { dialog, which ->
                        dialog.dismiss()
                    }

                    val alertDialog = dialogBuilder.create()
                    alertDialog.show()
                }
            }
            // The drawer is closed for every item, logout included.
            drawer.closeDrawer(GravityCompat.START)
            // Check if need to change fragment
            if (fragChange) {
                // It will change the fragment neh
                val mHandler = Handler(Looper.getMainLooper())
                mHandler.postDelayed({
                    titleView.text = titleStr
                    val ft: FragmentTransaction = fm.beginTransaction()
                    ft.replace(mainContainer.id, fragment!!)
                    ft.commit()
                }, 300)
            }
            // Returning true marks the picked item as handled, so the drawer shows it as selected.
            true
        }
        // addTransitionListener also adds the first fragment, so it must run after mainContainer
        // has been found.
        retrieveProfile()
        addTransitionListener()
    }

    /**
     * Only the first row of "user" is read. With an empty table, or an IS_LOGIN other than "YES",
     * the ids stay empty and the header keeps its layout defaults.
     */
    private fun retrieveProfile() {
        val checkCursor = handlerDatabase.getAllData("user")
        checkCursor.run {
            if(count > 0) {
                if(moveToFirst()) {
                    if (checkCursor.getString(checkCursor.getColumnIndexOrThrow("IS_LOGIN")) == "YES") {
                        userId = checkCursor.getString(checkCursor.getColumnIndexOrThrow("USERID"))
                        userSession = checkCursor.getString(checkCursor.getColumnIndexOrThrow("TOKEN"))
                        companyStr = checkCursor.getString(checkCursor.getColumnIndexOrThrow("COMPANY"))

                        profileName.setText(checkCursor.getString(checkCursor.getColumnIndexOrThrow("FULLNAME")))
                        profileEmail.setText(checkCursor.getString(checkCursor.getColumnIndexOrThrow("EMAIL")))

                        // IMAGE holds the profile picture as a string that handlerPhoto turns into
                        // a Bitmap. An empty string skips the load.
                        val imageStr = checkCursor.getString(checkCursor.getColumnIndexOrThrow("IMAGE"))
                        if (imageStr != "") {
                            try {
                                val imageBmp = handlerPhoto.convertStringToBitmap(imageStr)

                                // Load the image with glide
                                val glideRequest: GlideRequest<Bitmap> = GlideApp.with(this@ActivityMain).asBitmap().load(imageBmp).centerInside().error(R.drawable.baseline_face_white_48)
                                glideRequest.into(profileImage)

                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
        }
        checkCursor.close()
    }

    /**
     * Each listed column is set to an empty string and IS_LOGIN to "NO". This is the value
     * retrieveProfile checks, so the next start finds no signed-in user.
     */
    private fun signingout() {
        val cv = ContentValues()
        cv.put("USERID", "")
        cv.put("USERNAME", "")
        cv.put("FULLNAME", "")
        cv.put("EMAIL", "")
        cv.put("CONTACT", "")
        cv.put("COMPANY", "")
        cv.put("BRANCH", "")
        cv.put("WAREHOUSE", "")
        cv.put("ZONE", "")
        cv.put("IMAGE", "")
        cv.put("TOKEN", "")
        cv.put("FIREBASE", "")
        cv.put("IS_LOGIN", "NO")

        handlerDatabase.updateData(cv, "user")
        // finish() removes this activity from the stack, so back from the splash screen cannot
        // return here.
        val act_enter = Intent(this, ActivitySplash::class.java)
        startActivity(act_enter)
        finish()
    }

    /**
     * The listener is added only when the activity was opened with a shared-element enter
     * transition. Without one, the title stays empty until a drawer item is picked.
     */
    fun addTransitionListener() {
        // make sure Activity was opened using transition animation.
        val transition = window.sharedElementEnterTransition
        if(transition != null) {
            // There is an entering shared element transition so add listener to it
            transition.addListener(object : Transition.TransitionListener {
                override fun onTransitionEnd(transition: Transition) {
                    // On transition end the title becomes "Dashboard" and the logo animation
                    // starts. Removing the listener here and on cancel means this runs at most
                    // once.
                    titleStr = "Dashboard"
                    titleView.text = titleStr

                    // Remove listener
                    transition.removeListener(this)

                    logo.startAnimation()
                }

                override fun onTransitionResume(transition: Transition) {
                }

                override fun onTransitionPause(transition: Transition) {
                }

                override fun onTransitionCancel(transition: Transition) {
                    transition.removeListener(this)
                }

                override fun onTransitionStart(transition: Transition) {
                }
            })
        }
        // The container is empty at this point, so the dashboard is added rather than replaced.
        // Later drawer picks replace it.
        fragment = FragmentDashboard()
        val ft: FragmentTransaction = fm.beginTransaction()
        ft.add(mainContainer.id, fragment!!)
        ft.commit()
    }

    /**
     * The title is re-applied on every resume, so it shows whichever screen titleStr last named.
     */
    override fun onResume() {
        titleView.text = titleStr
        super.onResume()
    }

    /**
     * Back first closes an open drawer. Otherwise it finishes the activity, because the fragment
     * transactions are never added to the back stack, so back cannot step between screens.
     */
    override fun onBackPressed() {
        if(drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            finish()
        }
    }
}
