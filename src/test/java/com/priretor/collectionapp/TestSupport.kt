package com.priretor.collectionapp

import android.content.ContentValues
import android.os.Looper
import android.view.View
import com.priretor.collectionapp.classes.HandlerDatabase
import org.json.JSONArray
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URI
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * Runs the company server's stand-in (stubs/api_server.py) on the port of R.string.api_url_main for
 * one test, with fresh seed data.
 */
class StubServer : ExternalResource() {
    private var process: Process? = null
    lateinit var baseUrl: String

    override fun before() {
        val app = RuntimeEnvironment.getApplication()
        baseUrl = app.getString(R.string.api_url_main) + app.getString(R.string.api_url_version)
        val port = URI(baseUrl).port
        val root = generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "stubs/api_server.py").exists() }
        process = ProcessBuilder("python3", File(root, "stubs/api_server.py").path, "--port", "$port")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            try {
                Socket("127.0.0.1", port).close()
                return
            } catch (e: Exception) {
                check(System.currentTimeMillis() < deadline) { "the server stand-in did not start" }
                Thread.sleep(50)
            }
        }
    }

    /** Also stops the server within a test, as when the device is offline. */
    public override fun after() {
        process?.destroy()
        process?.waitFor(5, TimeUnit.SECONDS)
    }

    /** One call, as the app makes it: a JSON POST, the JSON answer. */
    fun post(path: String, body: JSONObject): JSONObject {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    /**
     * Signs a seed user in on the server and stores the session the way ActivityLogin does, so a
     * screen can be opened directly. Returns the request body that carries the session.
     */
    fun signIn(company: String = "CHT", username: String = "alice", password: String = "alice123"): JSONObject {
        val app = RuntimeEnvironment.getApplication()
        val md5 = java.security.MessageDigest.getInstance("MD5").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }
        val login = post("login.php", JSONObject().put("company", company).put("username", username).put("password", md5)).getJSONObject("login")
        val session = JSONObject().put("company", company).put("user_id", login.getString("user_id")).put("session_token", login.getString("session_token"))
        val profile = post("profile.php", session).getJSONObject("profile")
        HandlerDatabase(app).updateData(ContentValues().apply {
            put("USERID", login.getString("user_id"))
            put("COMPANY", company)
            put("TOKEN", login.getString("session_token"))
            put("IS_LOGIN", "YES")
            put("FULLNAME", profile.getString("full_name"))
            put("EMAIL", profile.getString("email"))
            put("IMAGE", profile.getString("image"))
        }, "user")
        val general = post(app.getString(R.string.api_url_collection) + "general_profile.php", session).getJSONObject("general_profile")
        val folder = File(app.filesDir, "GENERAL").apply { mkdirs() }
        File(folder, "company_detail.json").writeText(general.getJSONObject("company_detail").toString())
        File(folder, "payment_mode.json").writeText(general.getJSONArray("payment_mode").toString())
        File(folder, "bank.json").writeText(general.getJSONArray("bank").toString())
        return session
    }

    /** Uploads a collection of today through the server, as the documents dialog does. Returns its number. */
    fun upload(session: JSONObject, customer: String, ledger: JSONObject, payment: JSONObject): String {
        val today = java.text.SimpleDateFormat("yyyy-MM-dd").format(java.util.Date())
        val paymentData = JSONObject().put("customer_selection", JSONArray().put(customer))
            .put("ledger_selection", JSONArray().put(ledger)).put("customer_gl_code", customer)
            .put("document_date", today).put("payment_amount", payment.getString("amount"))
            .put("payment_mode", JSONArray().put(payment))
        val body = JSONObject(session.toString()).put("device_id", "test")
            .put("upload_data", JSONObject().put("document_date", today).put("latitude", "0").put("longitude", "0").put("payment_data", paymentData))
        val app = RuntimeEnvironment.getApplication()
        return post(app.getString(R.string.api_url_collection) + "upload_collection_payment.php", body)
            .getJSONObject("payment_status").getString("document_no")
    }
}

/** A ledger line of the upload, as the documents dialog writes it. */
fun ledgerLine(year: String, id: String, documentNo: String, debit: String, credit: String, toPay: String): JSONObject =
    JSONObject().put("year", year).put("id", id).put("gl_code", "").put("date", "").put("document_no", documentNo)
        .put("description", "").put("reference_no", "").put("debit", debit).put("credit", credit)
        .put("to_pay", toPay).put("is_addhoc", "NO")

/** A payment line of the upload, as the payment sheet writes it. */
fun paymentLine(mode: String, amount: String, bank: String = "", reference: String = "", chequeNo: String = "", chequeDate: String = ""): JSONObject =
    JSONObject().put("mode", mode).put("amount", amount).put("bank", bank).put("reference_no", reference)
        .put("cheque_no", chequeNo).put("cheque_date", chequeDate)

val thisYear: String get() = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR).toString()

/** The shown dialog fragment of that tag, once its view is there. */
inline fun <reified T : androidx.fragment.app.Fragment> androidx.fragment.app.FragmentManager.shown(tag: String): T {
    waitFor { (findFragmentByTag(tag) as? T)?.view != null }
    return findFragmentByTag(tag) as T
}

/** The view of row `index` of a list, laying the list out when it has not been. */
fun androidx.recyclerview.widget.RecyclerView.row(index: Int): View {
    waitFor {
        if (findViewHolderForAdapterPosition(index) == null) {
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 4000)
        }
        findViewHolderForAdapterPosition(index) != null
    }
    return findViewHolderForAdapterPosition(index)!!.itemView
}

/** Picks a date in the date picker shown in that manager, as its OK button does. */
fun androidx.fragment.app.FragmentManager.pickDate(millis: Long) {
    val picker = fragments.filterIsInstance<com.google.android.material.datepicker.MaterialDatePicker<*>>().last()
    val field = com.google.android.material.datepicker.MaterialDatePicker::class.java.getDeclaredField("onPositiveButtonClickListeners")
    field.isAccessible = true
    @Suppress("UNCHECKED_CAST")
    (field.get(picker) as Set<com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener<Long>>).forEach { it.onPositiveButtonClick(millis) }
    picker.dismiss()
}

/** Draws a stroke on a view by touch, as a finger would. */
fun View.stroke() {
    val t = android.os.SystemClock.uptimeMillis()
    val points = listOf(10f to 10f, 60f to 40f, 120f to 20f, 160f to 80f)
    points.forEachIndexed { i, (x, y) ->
        val action = when (i) { 0 -> android.view.MotionEvent.ACTION_DOWN; points.lastIndex -> android.view.MotionEvent.ACTION_UP; else -> android.view.MotionEvent.ACTION_MOVE }
        dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20L, action, x, y, 0))
    }
}

/** The text of the TextView with that id below this view. */
fun View.text(id: Int): String = findViewById<android.widget.TextView>(id).text.toString()

/** A column of the stored user row. */
fun storedUser(column: String): String {
    HandlerDatabase(RuntimeEnvironment.getApplication()).getAllData("user").use { it.moveToFirst(); return it.getString(it.getColumnIndexOrThrow(column)) }
}

/** Chooses a drawer item of the main screen and returns the screen it shows. */
inline fun <reified T : androidx.fragment.app.Fragment> ActivityMain.openFromDrawer(itemId: Int): T {
    findViewById<com.google.android.material.navigation.NavigationView>(R.id.navi).menu.performIdentifierAction(itemId, 0)
    advance(300)
    waitFor { supportFragmentManager.findFragmentById(R.id.main_container) is T }
    return supportFragmentManager.findFragmentById(R.id.main_container) as T
}

/** Whether the fragment's list load has ended: the app fills its list on an IO thread and hides the progress bar last, on the main thread. */
fun androidx.fragment.app.Fragment.loaded(): Boolean = requireView().findViewById<View>(R.id.progress_indicator).visibility == View.GONE

/** Runs the main looper until the condition holds; the app's calls run on real IO threads. */
fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "timed out waiting" }
        Thread.sleep(20)
    }
}

/** Lets the main looper's clock run on, for the app's postDelayed steps. */
fun advance(ms: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
}
