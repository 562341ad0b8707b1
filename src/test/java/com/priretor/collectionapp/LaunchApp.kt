package com.priretor.collectionapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.TextView
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): launches the app in its host, Robolectric, as the launcher does,
 * with the company server's stand-in running; lets the splash run its course, then prints the
 * screen it reached with its visible texts and saves a picture of it in target/screens/.
 * The plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @get:Rule
    val server = StubServer()

    @Test
    fun launch() {
        var activity: Activity = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        var next: Intent? = null
        waitFor(20_000) {
            advance(100)
            next = shadowOf(activity).nextStartedActivity
            next != null
        }
        activity = Robolectric.buildActivity(Class.forName(next!!.component!!.className) as Class<Activity>, next).setup().get()
        waitFor { true }
        val screen = activity.window.decorView
        println("Reached: ${activity.javaClass.simpleName}")
        texts(screen).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(screen.width.coerceAtLeast(1), screen.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val root = generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "stubs").isDirectory }
        val out = File(root, "target/screens/${activity.javaClass.simpleName}.png")
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved: $out")
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is AutoCompleteTextView && view.adapter != null ->
            listOf("[${view.hint}: " + (0 until view.adapter.count).joinToString { view.adapter.getItem(it).toString() } + "]")
        view is TextView -> listOf(view.text.toString().ifEmpty { "[${view.hint ?: ""}]" })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
