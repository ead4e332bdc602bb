package com.quavavel.live

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import backend.Backend
import com.quavavel.live.http.base.baseUrl
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * A global so that tests and helpers share the current backend; startBackend must run before
 * launch or any use of it.
 */
lateinit var backend: Backend

fun startBackend() {
    backend = Backend(File("stubs/backend"))
    baseUrl = backend.url
}

fun launch(): MainActivityX5 {
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    return Robolectric.buildActivity(MainActivityX5::class.java, launcher).setup().get().also { settle() }
}

/** Lets the main looper and the requests that leave it run. */
fun settle() = repeat(30) {
    // Thirty rounds of idling with a 20 ms sleep each, at least 600 ms in all, give request
    // threads time to post their results back to the looper.
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(20)
}

/**
 * Unwraps the binding's WebView to the android.webkit.WebView that the Robolectric shadows work
 * on.
 */
val MainActivityX5.web get() = mDatabind.loadRoot.view as WebView

/** The app's start (mvn -B test -Dtest=Start): prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        startBackend()
        val activity = launch()
        println("WebView: " + shadowOf(activity.web).lastLoadedUrl)
        // Prints the dialog only when one exists and is showing.
        activity.newUpdataDialog?.takeIf { it.isShowing }?.let {
            println("Update dialog: " + it.findViewById<TextView>(R.id.tvContent).text + " [" + it.tvOk.text + "]")
        }
        backend.stop()
    }
}
