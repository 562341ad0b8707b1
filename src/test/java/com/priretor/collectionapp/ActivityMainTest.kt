/*
 * Drives ActivityMain under Robolectric with a StubServer rule. Each test first calls
 * server.signIn() so a user is stored, then checks the drawer header, the screen each drawer item
 * puts in main_container, and the two ways a session ends. Sign-out goes through a confirm dialog.
 * A token the server refuses is written into the stored user before the activity is built. Both
 * endings are judged by the stored user fields IS_LOGIN, FULLNAME and USERID, and by
 * ActivitySplash being the next activity started.
 */
package com.priretor.collectionapp

import android.content.ContentValues
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.navigation.NavigationView
import com.priretor.collectionapp.classes.HandlerDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Job 3, the main screen and its drawer, and job 14, a refused session on a screen. */
@RunWith(RobolectricTestRunner::class)
class ActivityMainTest {
    @get:Rule
    val server = StubServer()

    /**
     * A getter, so the application is fetched again on every use rather than held from before the
     * test starts.
     */
    private val app get() = RuntimeEnvironment.getApplication()


    /**
     * Returns whatever fragment currently sits in main_container, or null before any has been
     * added.
     */
    private fun ActivityMain.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.main_container)

    @Test
    fun drawerShowsUserAndSwapsScreens() {
        server.signIn()
        val main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        val header = main.findViewById<NavigationView>(R.id.navi).getHeaderView(0)
        assertEquals("Alice Tan", header.findViewById<TextView>(R.id.profile_name).text.toString())
        assertEquals("alice@chtrading.example", header.findViewById<TextView>(R.id.profile_email).text.toString())
        // The stored photo is 48 px wide, the default face 96.
        val photo = header.findViewById<ImageView>(R.id.profile_image)
        // Polls until the header image holds a bitmap 48 pixels wide, which tells the stored photo
        // apart from the 96-pixel default face that may show first.
        waitFor { ((photo.drawable as? BitmapDrawable)?.bitmap?.width) == 48 }
        assertTrue(main.screen() is FragmentDashboard)

        val menu = main.findViewById<NavigationView>(R.id.navi).menu
        // Dashboard comes last, so after visiting the other screens the loop also checks that the
        // starting screen can be swapped back in.
        val items = listOf(
            Triple(R.id.collection_report, "Collection Report", FragmentCollectionReport::class.java),
            Triple(R.id.customer_list, "Customer List", FragmentCustomerList::class.java),
            Triple(R.id.setting, "Setting", FragmentSetting::class.java),
            Triple(R.id.dashboard, "Dashboard", FragmentDashboard::class.java)
        )
        for ((id, title, screen) in items) {
            menu.performIdentifierAction(id, 0)
            // advance(300) runs before each fragment check, and the title is only compared once
            // the expected fragment class is in the container.
            advance(300)
            waitFor { screen.isInstance(main.screen()) }
            assertEquals(title, main.titleView.text.toString())
        }
    }

    @Test
    fun signOutAsksThenClearsUserAndRestarts() {
        server.signIn()
        val main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        main.findViewById<NavigationView>(R.id.navi).menu.performIdentifierAction(R.id.logout, 0)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("You are about to sign out", shadowOf(dialog).message.toString())
        // Still YES while the dialog is open: nothing is cleared until the positive button is
        // pressed.
        assertEquals("YES", storedUser("IS_LOGIN"))

        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { main.isFinishing }
        // After confirming, IS_LOGIN turns to NO and FULLNAME is emptied before the activity
        // finishes and ActivitySplash is started.
        assertEquals("NO", storedUser("IS_LOGIN"))
        assertEquals("", storedUser("FULLNAME"))
        assertEquals(ActivitySplash::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun refusedSessionOnDashboardClearsUserAndRestarts() {
        server.signIn()
        // The token is replaced before the activity exists, so the dashboard's first request after
        // setup carries the revoked value.
        HandlerDatabase(app).updateData(ContentValues().apply { put("TOKEN", "revoked") }, "user")
        val main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        waitFor { storedUser("IS_LOGIN") == "NO" }
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Session expired, please sign in again", ShadowToast.getTextOfLatestToast())
        // The restart is only expected after advance(1000), once the session-expired toast has
        // been shown and the user cleared.
        advance(1000)
        waitFor { main.isFinishing }
        assertEquals(ActivitySplash::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals("", storedUser("USERID"))
    }
}
