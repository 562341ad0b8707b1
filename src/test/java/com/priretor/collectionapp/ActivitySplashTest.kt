/*
 * Builds ActivitySplash under Robolectric against a StubServer and checks where it sends the user.
 * With no stored user, or when the server refuses the stored token, it goes to ActivityLogin. A
 * signed-in user goes to ActivityMain, even when the server no longer answers. The tests also
 * check the files the splash writes under filesDir/GENERAL and the user columns it refreshes or
 * clears.
 */
package com.priretor.collectionapp

import android.content.ContentValues
import com.priretor.collectionapp.classes.HandlerDatabase
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Job 1: the launcher screen sends the user on, by the stored user and the server's answer. */
@RunWith(RobolectricTestRunner::class)
class ActivitySplashTest {
    @get:Rule
    val server = StubServer()

    /**
     * A getter, so the application is looked up on each use.
     */
    private val app get() = RuntimeEnvironment.getApplication()


    @Test
    fun withoutUserFetchesCompaniesThenOpensSignIn() {
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        val companyFile = File(app.filesDir, "GENERAL/company.json")
        waitFor { companyFile.length() > 0 }
        // company.json holds a JSON array of company codes; it is compared in order, CHT then CHS.
        assertEquals(listOf("CHT", "CHS"), JSONArray(companyFile.readText()).let { a -> (0 until a.length()).map { a.getString(it) } })

        // advance(100) runs inside the condition, so each check is preceded by it until the splash
        // has started something. Peeking leaves the intent queued for nextStartedActivity on the
        // next line to take.
        waitFor { advance(100); shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(ActivityLogin::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun signedInUserIsWelcomedOnTheMainScreen() {
        val session = server.signIn()
        // Deleting GENERAL and blanking FULLNAME and EMAIL means the files and name checked below
        // can only come from this launch.
        File(app.filesDir, "GENERAL").deleteRecursively()
        HandlerDatabase(app).updateData(ContentValues().apply { put("FULLNAME", ""); put("EMAIL", "") }, "user")

        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        // Both bank.json and a non-empty name are waited for, since the files and the profile
        // arrive separately.
        waitFor { File(app.filesDir, "GENERAL/bank.json").exists() && storedUser("FULLNAME") != "" }
        assertEquals("Alice Tan", storedUser("FULLNAME"))
        assertEquals("alice@chtrading.example", storedUser("EMAIL"))
        assertTrue(File(app.filesDir, "GENERAL/company_detail.json").readText().contains("CH Trading Sdn Bhd"))
        assertTrue(File(app.filesDir, "GENERAL/payment_mode.json").readText().contains("CHQ"))

        waitFor { advance(100); shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(ActivityMain::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertEquals("Welcome back Alice Tan", ShadowToast.getTextOfLatestToast())
        // The session token from signIn is expected to be kept unchanged through the refresh.
        assertEquals(session.getString("session_token"), storedUser("TOKEN"))
    }

    @Test
    fun signedInUserWithNoAnswerFromTheServerStillReachesTheMainScreen() {
        val session = server.signIn()
        // The rule's after() is called before launch, and the splash is still expected to reach
        // ActivityMain with the stored token intact.
        server.after()

        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        waitFor { advance(100); shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(ActivityMain::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertEquals(session.getString("session_token"), storedUser("TOKEN"))
    }

    @Test
    fun refusedSessionClearsUserAndOpensSignInWithServerMessage() {
        server.signIn()
        // The stored token is overwritten before launch, so the splash's first check against the
        // server is refused.
        HandlerDatabase(app).updateData(ContentValues().apply { put("TOKEN", "expired") }, "user")

        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        waitFor { storedUser("IS_LOGIN") == "NO" }
        // After the refusal USERID and TOKEN are emptied as well as IS_LOGIN set to NO, before the
        // sign-in screen is opened.
        assertEquals("", storedUser("USERID"))
        assertEquals("", storedUser("TOKEN"))

        waitFor { advance(100); shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(ActivityLogin::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertEquals("Session expired, please sign in again", ShadowToast.getTextOfLatestToast())
    }
}
