/*
 * Runs ActivityLogin under Robolectric, with the StubServer rule active for every test. Each test
 * first writes a company list into the app's GENERAL folder and then builds the activity, so the
 * drop-down has entries to offer. The type helper fills company, user name and password and clicks
 * sign in. The tests then check three outcomes: a good sign-in that stores the user and opens
 * ActivityMain, an empty field refused at once, and a wrong password whose server message
 * re-enables the form.
 */
package com.priretor.collectionapp

import android.widget.Button
import android.widget.EditText
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Job 2: sign in with the company drop-down, user name and password. */
@RunWith(RobolectricTestRunner::class)
class ActivityLoginTest {
    @get:Rule
    val server = StubServer()

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var login: ActivityLogin

    @Before
    fun openSignIn() {
        // The splash writes the company list before it opens this screen.
        File(app.filesDir, "GENERAL").mkdirs()
        // Written before setup(), which runs the activity's creation, so the drop-down is filled
        // from these two codes in this order.
        File(app.filesDir, "GENERAL/company.json").writeText("[\"CHT\",\"CHS\"]")
        login = Robolectric.buildActivity(ActivityLogin::class.java).setup().get()
    }

    private fun type(company: String, username: String, password: String) {
        // Passing false sets the text without filtering, so no suggestion list pops up over the
        // form.
        login.findViewById<MaterialAutoCompleteTextView>(R.id.company).setText(company, false)
        login.findViewById<EditText>(R.id.username).setText(username)
        login.findViewById<EditText>(R.id.password).setText(password)
        login.findViewById<Button>(R.id.button_signin).performClick()
    }


    @Test
    fun rightPasswordStoresUserAndOpensMainScreen() {
        val company = login.findViewById<MaterialAutoCompleteTextView>(R.id.company)
        assertEquals(listOf("CHT", "CHS"), (0 until company.adapter.count).map { company.adapter.getItem(it).toString() })

        type("CHT", "alice", "alice123")
        // Waiting for bank.json as well as the started activity means the stored files are checked
        // only once that file is there too.
        waitFor { shadowOf(login).peekNextStartedActivity() != null && File(app.filesDir, "GENERAL/bank.json").exists() }
        assertEquals(ActivityMain::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertEquals("YES", storedUser("IS_LOGIN"))
        assertEquals("U001", storedUser("USERID"))
        assertEquals("CHT", storedUser("COMPANY"))
        // Only the token's length of 32 characters is checked, not its value.
        assertEquals(32, storedUser("TOKEN").length)
        assertEquals("Alice Tan", storedUser("FULLNAME"))
        assertTrue(storedUser("IMAGE").startsWith("/9j/"))
        assertTrue(File(app.filesDir, "GENERAL/company_detail.json").exists())
        assertTrue(File(app.filesDir, "GENERAL/payment_mode.json").exists())
    }

    @Test
    fun emptyFieldIsRefusedBeforeAnyCall() {
        // Leaving the password empty is enough to be refused; the button stays enabled and the
        // stored login flag stays "NO".
        type("CHT", "alice", "")
        assertEquals("Please fill in before proceed", ShadowToast.getTextOfLatestToast())
        assertTrue(login.findViewById<Button>(R.id.button_signin).isEnabled)
        assertEquals("NO", storedUser("IS_LOGIN"))
    }

    @Test
    fun wrongPasswordShowsServerMessageAndReenablesForm() {
        type("CHT", "alice", "wrong")
        // Checked straight after the click and before any waiting, while the request is still
        // pending.
        assertFalse(login.findViewById<Button>(R.id.button_signin).isEnabled)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Invalid user name or password", ShadowToast.getTextOfLatestToast())
        assertTrue(login.findViewById<Button>(R.id.button_signin).isEnabled)
        assertTrue(login.findViewById<EditText>(R.id.password).isEnabled)
        // No screen was started, so the user stays on the sign-in form.
        assertNull(shadowOf(login).nextStartedActivity)
        assertEquals("NO", storedUser("IS_LOGIN"))
    }
}
