package com.quavavel.live

import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.gyf.immersionbar.ImmersionBar
import com.quavavel.live.http.base.debugWeb
import com.quavavel.live.http.base.useDebug
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MainActivityX5Test {
    private val apk = "application/vnd.android.package-archive"
    private val apkUri = Uri.parse("content://com.souqiu.live.fileprovider/apk/quavavel.apk")
    /**
     * The upgrade entry of the live settings; properties added here change the reply to every
     * later getConfigUpgrade request.
     */
    private val upgrade get() = backend.settings.getAsJsonObject("getConfigUpgrade")

    @Before
    fun setUp() = startBackend()

    @After
    fun tearDown() {
        backend.stop()
        // useDebug is a top-level var shared by all tests, so it is reset here, or debugPage would
        // change the page that later tests load.
        useDebug = false
    }

    private fun MainActivityX5.loaded() = shadowOf(web).lastLoadedUrl

    /**
     * Settles after the click, so posted work and any requests it started finish before the test
     * asserts.
     */
    private fun MainActivityX5.click(id: Int) = findViewById<View>(id).performClick().also { settle() }

    /**
     * Pops the next started intent, so each call consumes one and a second call sees the next.
     */
    private fun MainActivityX5.started() = shadowOf(this).nextStartedActivity

    /**
     * A share is a chooser titled 分享到: that wraps a send intent; this gives the wrapped text, or
     * null when nothing was started.
     */
    private fun MainActivityX5.shared() = started()?.let {
        assertEquals("分享到:", it.getStringExtra(Intent.EXTRA_TITLE))
        it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
    }

    @Test
    fun homePageFromConfigAndRequestBody() {
        val activity = launch()
        assertEquals("https://h5.example/", activity.loaded())
        assertEquals("https://h5.example/share", activity.shareUrl)
        // Every request body has these fields in this order, with platform, channel, vt and bid
        // fixed; group 1 captures uniqueNo and group 2 captures apiName.
        val body = Regex("""\{"timestamp":\d+,"uniqueNo":"([-\w]+)","platform":22,"channel":2001001,"vt":"3.2.01","apiName":"(\w+)","bid":"com.souqiu.live"}""")
        val fields = backend.requests.map { body.matchEntire(it.toString())!!.groupValues }
        assertEquals(setOf("getConfigUpgrade", "getConfigGlobal"), fields.map { it[2] }.toSet())
        // Both requests of one launch carry the same uniqueNo.
        assertEquals(fields[0][1], fields[1][1])
        backend.settings.remove("getConfigGlobal")
        // Without a global config the backend answers 404, the request yields null, and the
        // WebView loads nothing.
        assertNull(launch().loaded())
    }

    @Test
    fun debugPage() {
        // With useDebug on, debugWeb loads even though no global config arrives.
        useDebug = true
        backend.settings.remove("getConfigGlobal")
        assertEquals(debugWeb, launch().loaded())
    }

    @Test
    fun updateOfferAndForcedOne() {
        val dialog = launch().newUpdataDialog!!
        assertTrue(shadowOf(dialog).isCancelable && dialog.findViewById<View>(R.id.ivClose).isShown)
        assertEquals("发现新版本 3.2.02", dialog.findViewById<TextView>(R.id.tvContent).text)
        // Type 2 makes the offer forced: the close icon is gone and the dialog can't be cancelled.
        upgrade.addProperty("upgradeType", 2)
        val forced = launch().newUpdataDialog!!
        assertEquals(View.GONE, forced.findViewById<View>(R.id.ivClose).visibility)
        assertFalse(shadowOf(forced).isCancelable)
        // A version equal to vt gives 3002001 against 3002001 in the backend, so it answers {},
        // which has no url, and no dialog appears.
        upgrade.addProperty("version", "3.2.01")
        assertNull(launch().newUpdataDialog)
    }

    @Test
    fun closeUpdateOffer() {
        val dialog = launch().newUpdataDialog!!
        dialog.findViewById<View>(R.id.ivClose).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun downloadInstallAndOpenApk() {
        val activity = launch()
        val ok = activity.newUpdataDialog!!.tvOk
        // The first click downloads the APK into the app's external apk folder, turns the button
        // into 立即安装 and starts the installer; a second click installs again without downloading.
        ok.performClick()
        settle()
        val file = File(activity.getExternalFilesDir("apk"), "quavavel.apk")
        assertArrayEquals(File("stubs/backend/app.apk").readBytes(), file.readBytes())
        assertEquals("立即安装", ok.text)
        assertEquals(apkUri, activity.started().data)
        ok.performClick()
        assertEquals(apkUri, activity.started().data)

        // Checks the installer intent directly: ACTION_VIEW with the APK type, the new-task flag
        // and read permission on the URI.
        val intent = activity.getInstallIntent(activity, apkUri)
        assertEquals(Intent.ACTION_VIEW + apk, intent.action + intent.type)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
        val packages = shadowOf(activity.packageManager)
        // Lets the installer intent resolve, so openAPKFile goes on to check whether the app may
        // install packages.
        packages.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW).setDataAndType(apkUri, apk), ResolveInfo())
        // Without permission to install packages, openAPKFile sends the user to the
        // unknown-sources setting; once that permission is granted, it starts the installer.
        activity.openAPKFile(activity, file.path)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, activity.started().action)
        packages.setCanRequestPackageInstalls(true)
        activity.openAPKFile(activity, file.path)
        assertEquals(apkUri, activity.started().data)
    }

    @Test
    fun failedDownload() {
        // The backend has no file for this url and answers 404, so the download fails, a toast
        // appears and the button goes back to 立即升级.
        upgrade.addProperty("url", "missing.apk")
        val ok = launch().newUpdataDialog!!.tvOk
        ok.performClick()
        settle()
        assertEquals("下载错误，请重试", ShadowToast.getTextOfLatestToast())
        assertEquals("立即升级", ok.text)
    }

    @Test
    fun homeLoadsAgainAndClearsHistory() {
        val activity = launch()
        val web = shadowOf(activity.web)
        // After navigating away, both the home tab and the logo load the home page again.
        for (id in listOf(R.id.tabHome, R.id.ivLogo)) {
            activity.web.loadUrl("https://h5.example/other")
            activity.click(id)
            assertEquals("https://h5.example/", web.lastLoadedUrl)
        }
        // Visiting the home page makes the WebView client clear the history.
        web.webViewClient.doUpdateVisitedHistory(activity.web, "https://h5.example/", false)
        assertTrue(web.wasClearHistoryCalled())
    }

    @Test
    fun refresh() {
        val activity = launch()
        activity.click(R.id.tabRefresh)
        activity.click(R.id.ivRefresh)
        // Each of the two refresh controls reloads the page once.
        assertEquals(2, shadowOf(activity.web).reloadInvocations)
    }

    @Test
    fun backThenExitOnSecondPress() {
        val activity = launch()
        val web = shadowOf(activity.web)
        // Back steps back in the WebView while it can; otherwise the first press only shows a
        // toast, and a second press through the dispatcher finishes the activity.
        web.setCanGoBack(true)
        activity.click(R.id.llBack)
        assertEquals(1, web.goBackInvocations)
        web.setCanGoBack(false)
        activity.click(R.id.llBack)
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun shareOnceThePageHasATitle() {
        val activity = launch()
        activity.click(R.id.ivShare)
        // Before a title arrives, share starts nothing; afterwards the shared text is the title
        // and shareUrl on separate lines.
        assertNull(activity.shared())
        shadowOf(activity.web).webChromeClient.onReceivedTitle(activity.web, "Title")
        activity.click(R.id.ivShare)
        assertEquals("Title\nhttps://h5.example/share", activity.shared())
    }

    @Test
    fun pageAsksToShareAndToGoBack() {
        val activity = launch()
        // The page reaches the activity through the JavaScript interface registered as CallBack.
        val callBack = shadowOf(activity.web).getJavascriptInterface("CallBack") as MainActivityX5.JsInterface
        callBack.share("text")
        assertEquals("text", activity.shared())
        // Two finish calls, each from a background thread where bridge methods run, followed by a
        // settle for the work they post, leave the activity finishing.
        repeat(2) { thread { callBack.finish("") }.join() }
        settle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun reloadWhenTheNetworkReturns() {
        val activity = launch()
        // With one registered callback, the first onAvailable must not reload, so the count stays
        // at the 2 requests from launch; onLost then onAvailable reloads, which repeats both
        // requests and takes the count from 2 to 4.
        val network = ShadowNetwork.newInstance(1)
        for (callback in shadowOf(activity.getSystemService(ConnectivityManager::class.java)).networkCallbacks) {
            callback.onAvailable(network)
            settle()
            assertEquals(2, backend.requests.size)
            callback.onLost(network)
            callback.onAvailable(network)
        }
        settle()
        assertEquals(4, backend.requests.size)
    }

    @Test
    fun statusBar() {
        val activity = launch()
        val height = activity.findViewById<View>(R.id.status).layoutParams.height
        // The status view is sized to the status-bar height, and the status bar is white.
        assertTrue(height > 0 && height == ImmersionBar.getStatusBarHeight(activity))
        assertEquals(Color.WHITE, activity.window.statusBarColor)
    }
}
