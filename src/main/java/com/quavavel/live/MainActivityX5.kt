/*
 * Hosts one web page in an embedded com.tencent.smtt WebView and adds native navigation, sharing
 * and in-app upgrade around it. createObserver sets up the WebView first. It then loads either the
 * debug page or the h5url delivered by the view model's config, and keeps that address in webUrl
 * so the home buttons can return to it. The needClearHistory flag is set by the home buttons and
 * used once in doUpdateVisitedHistory, which wipes the back stack after the fresh load is
 * recorded. Upgrade data from the view model drives one reused dialog that downloads the package
 * with RxHttp and passes it to the installer, while downSuccess records a finished download.
 */
package com.quavavel.live

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.OrientationEventListener
import android.webkit.JavascriptInterface
import android.widget.ImageButton

import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.rxLifeScope

import com.drake.logcat.LogCat
import com.drake.tooltip.toast
import com.gyf.immersionbar.ImmersionBar
import com.quavavel.live.base.myappbase.BaseDbActivity
import com.quavavel.live.databinding.ActivityMainX5Binding
import com.quavavel.live.dialog.NewUpdataDialog
import com.quavavel.live.entity.GetConfigUpgradeBean
import com.quavavel.live.ext.observe
import com.quavavel.live.http.base.debugWeb
import com.quavavel.live.http.base.useDebug
import com.quavavel.live.ui.viewmodel.MainViewModel
import com.quavavel.live.utils.AppUtils
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

import kotlinx.coroutines.Dispatchers

import nethttp.RxHttp
import rxhttp.toDownload

import java.io.File

class MainActivityX5 : BaseDbActivity<MainViewModel, ActivityMainX5Binding>() {

    /**
     * Created on the first upgrade notice and reused afterwards, so repeated updataBean emissions
     * update one dialog instead of stacking new ones.
     */
    var newUpdataDialog: NewUpdataDialog? = null
    /**
     * Last title reported by the page through onReceivedTitle; tapping ivShare does nothing while
     * it is still null.
     */
    var webTitle: String? = null
    /**
     * Assigned only by the config observer, which is never registered in debug mode.
     */
    var shareUrl: String? = null
    /**
     * Start page that tabHome and ivLogo reload; it stays empty until debugWeb or the config's
     * h5url has been loaded.
     */
    var webUrl=""
    /**
     * One-shot request to drop the WebView back stack on the next history update;
     * doUpdateVisitedHistory resets it.
     */
    var needClearHistory = false
    override fun createObserver() {

        // Must run before any loadUrl, so the settings, both clients and the CallBack bridge are
        // in place for the first page.
        initWebview()

        // In debug mode the page loads at once; otherwise loading waits for getConfigGlobalBean,
        // which initData and reLoad request.
        if (useDebug) {
            mDatabind.loadRoot.loadUrl(debugWeb)
            webUrl = debugWeb
        } else {
            // Each config emission loads its h5url again, so a reLoad that emits restarts the
            // page.
            observe(mViewModel.getConfigGlobalBean) {
                shareUrl = it.shareUrl
                mDatabind.loadRoot.loadUrl(it.h5url)
                webUrl = it.h5url
            }
        }

        observe(mViewModel.updataBean) {
            showUpdataDialog(it)
        }

        // Setting needClearHistory before loadUrl means everything before this load is cleared
        // once it is recorded, so back then reaches the exit prompt instead of older pages.
        findViewById<ImageButton>(R.id.tabHome).setOnClickListener {
            needClearHistory=true
            mDatabind.loadRoot.clearCache(true)
            mDatabind.loadRoot.clearFormData()
            mDatabind.loadRoot.loadUrl(webUrl)
        }

        // Unlike home, refresh keeps the history and reloads the current page; ivRefresh below
        // does the same.
        findViewById<ImageButton>(R.id.tabRefresh).setOnClickListener {
            mDatabind.loadRoot.clearCache(true)
            mDatabind.loadRoot.clearFormData()
            mDatabind.loadRoot.reload()
        }

        // Goes through the back dispatcher, so the callback registered in initView decides between
        // going back in the page and exiting.
        mDatabind.llBack.setOnClickListener { onBackPressed() }

        // Title and link go on two lines: a title "Match" and a shareUrl S give "Match", a
        // newline, then S.
        mDatabind.ivShare.setOnClickListener {
            webTitle?.let {title->
                shareText(title+"\n"+shareUrl)
            }
        }

        mDatabind.ivRefresh.setOnClickListener {
            mDatabind.loadRoot.clearCache(true)
            mDatabind.loadRoot.clearFormData()
            mDatabind.loadRoot.reload()
        }
        // Same behaviour as the tabHome button.
        mDatabind.ivLogo.setOnClickListener {
            needClearHistory=true
            mDatabind.loadRoot.clearCache(true)
            mDatabind.loadRoot.clearFormData()
            mDatabind.loadRoot.loadUrl(webUrl)
        }
    }

    /**
     * Wrapping the intent in a chooser shows the app picker every time, even when the user has set
     * a default.
     */
    fun shareText(string: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, string)
        //设置分享列表的标题，并且每次都显示分享列表
        startActivity(Intent.createChooser(intent, "分享到:"))
    }

    private fun showUpdataDialog(getConfigUpgradeBean: GetConfigUpgradeBean) {
        if (newUpdataDialog == null) {
            newUpdataDialog = NewUpdataDialog(this)
        }
        // A dialog that is already visible is left open and only its content is refreshed below.
        if (newUpdataDialog?.isShowing == true) {
        } else {
            newUpdataDialog?.show()
        }
        // Type and tips are set on every call, so a later bean replaces the text of an earlier
        // one.
        newUpdataDialog?.setFore(getConfigUpgradeBean.upgradeType)
        newUpdataDialog?.setContent(getConfigUpgradeBean.tips)
        newUpdataDialog?.setOnViewClickListener {
            when (it?.id) {
                com.souqiu.live.R.id.ivClose -> {
                    if (newUpdataDialog == null || newUpdataDialog?.isShowing == true) {
                        newUpdataDialog?.dismiss()
                    }
                }
                R.id.tvOk -> {
                    // The package always goes to the same file name under the app's "apk" external
                    // files directory, which is created on first use.
                    val path = getExternalFilesDir(this)
                    val file = File(path)
                    if (!file.exists()) {
                        file.mkdirs()
                    }
                    val targetPath = "$path/quavavel.apk"
                    // downSuccess lasts for the life of the activity, so a tap after a finished
                    // download installs the existing file without downloading it again.
                    if (downSuccess) {
                        newUpdataDialog?.tvOk?.text = "立即安装"
                        AppUtils.installApk(this, File(targetPath), "com.souqiu.live.fileprovider")
                    } else {
                        // rxLifeScope ties the download to the activity's lifecycle; the second
                        // lambda handles a failed download.
                        rxLifeScope.launch({
                            // Progress callbacks arrive on the main thread, so they can update the
                            // dialog directly; await suspends until the file is complete and
                            // returns its path.
                            val uri = RxHttp.get(getConfigUpgradeBean.url)
                                .toDownload(targetPath, Dispatchers.Main) {

                                    newUpdataDialog?.setProgressVisibily()

                                    newUpdataDialog?.setProgress(it.currentSize, it.totalSize)

                                }.await()
                            LogCat.e("回调 下载完成")
                            // Set only after await returns, so a download that fails leaves it
                            // false.
                            downSuccess = true
                            newUpdataDialog?.tvOk?.text = "立即安装"

                            newUpdataDialog?.setFore(getConfigUpgradeBean.upgradeType)

                            newUpdataDialog?.setContent(getConfigUpgradeBean.tips)

                            // Resets the bar to 0 of 100 so a later download starts from an empty
                            // bar.
                            newUpdataDialog?.setProgress(0, 100)

                            AppUtils.installApk(this@MainActivityX5, File(uri), "com.souqiu.live.fileprovider")

                        }, {
                            // After a failure the button goes back to its upgrade label, and the
                            // next tap starts the whole download again.
                            downSuccess = false
                            it.printStackTrace()
                            toast("下载错误，请重试")
                            newUpdataDialog?.tvOk?.text = "立即升级"

                            newUpdataDialog?.setFore(getConfigUpgradeBean.upgradeType)

                            newUpdataDialog?.setContent(getConfigUpgradeBean.tips)

                            newUpdataDialog?.setProgress(0, 100)

                        }, {

                            newUpdataDialog?.setProgressVisibily()

                            newUpdataDialog?.setProgress(0, 100)
                        })
                    }

                }
            }
        }
    }

    /**
     * Uses the first of the app's external "apk" directories and falls back to getExternalFilesDir
     * when that list is empty; the fallback throws if it also returns null.
     */
    private fun getExternalFilesDir(context: Context): String {
        val receiveFileDir: String
        if (ContextCompat.getExternalFilesDirs(context, "apk") != null && ContextCompat.getExternalFilesDirs(context, "apk").isNotEmpty()) {
            receiveFileDir = ContextCompat.getExternalFilesDirs(context, "apk")[0].absolutePath
        } else {
            receiveFileDir = context.getExternalFilesDir("apk")!!.absolutePath
        }
        return receiveFileDir
    }

    /**
     * The read grant from N on lets the installer open a content Uri that belongs to this app.
     */
    fun getInstallIntent(context: Context, uri: Uri): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        // 在没有被上下文包围，直接调用startActivity，要加这句。否则会报异常android.util.AndroidRuntimeException:
        // Calling startActivity() from outside of an Activity context requires
        // the FLAG_ACTIVITY_NEW_TASK flag. Is this really what you want?
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        return intent
    }

    /**
     * 打开APK程序代码

     * @param fileUri 要打开的APK文件目录
     */
    fun openAPKFile(mContext: Activity, fileUri: String) {
        // 核心是下面几句代码
        val intent = Intent(Intent.ACTION_VIEW)
        val apkFile = File(fileUri)
        // From N on, the file is exposed through FileProvider; on O and above, if installing
        // unknown apps is not allowed, the user is sent to settings and nothing is installed on
        // this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Assigning flags replaces any flags already set rather than adding to them.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            val contentUri = FileProvider.getUriForFile(mContext, "com.souqiu.live.fileprovider", apkFile)
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val hasInstallPermission = mContext.packageManager.canRequestPackageInstalls()
                if (!hasInstallPermission) {
                    startInstallPermissionSettingActivity()
                    return
                }
            }
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // The activity is started only if something can handle the intent; otherwise the call does
        // nothing.
        if (mContext.packageManager.queryIntentActivities(intent, 0).size > 0) {
            mContext.startActivity(intent)
        }
    }

    var downSuccess = false

    /**
     * 跳转到设置-允许安装未知来源-页面
     */
    private fun startInstallPermissionSettingActivity() {
        // Opens the system screen where the user can allow this app to install packages.
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    private fun initWebview() {
        val webSettings = mDatabind.loadRoot.settings
        // Each session starts with an empty cache and no saved form data.
        mDatabind.loadRoot.clearCache(true)
        mDatabind.loadRoot.clearFormData()
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true //打开本地缓存提供JS调用

        webSettings.blockNetworkImage = false//禁止或允许WebView从网络上加载图片
        webSettings.blockNetworkImage = false//禁止或允许WebView从网络上加载图片

        webSettings.setSupportZoom(false)
        webSettings.builtInZoomControls = false
        webSettings.displayZoomControls = false
        webSettings.useWideViewPort = true
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webSettings.loadWithOverviewMode = true
        webSettings.pluginState = WebSettings.PluginState.ON
        //允许访问文件
        webSettings.allowFileAccess = true
        //JS打开新窗口
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        //支持自动加载图片
        webSettings.loadsImagesAutomatically = true
        //编码格式
        webSettings.defaultTextEncodingName = "utf-8"
        // Together with the cache clearing in the buttons, every load fetches the page from the
        // network.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN

        mDatabind.loadRoot.setWebChromeClient(object : WebChromeClient() {

            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                // Read by ivShare as the first line of the shared text.
                webTitle = title
            }

        })

        mDatabind.loadRoot.setWebViewClient(object : WebViewClient() {
            // Both overloads return false, so every link, redirects included, opens inside this
            // WebView.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return false
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return false
            }

            // Clearing inside this callback, after the new entry is recorded, keeps only that
            // entry; the flag is reset first so later navigations keep their history.
            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReload)
                if (needClearHistory) {
                    needClearHistory = false
                    view?.clearHistory()
                }

            }


        })
        // Pages call the methods of JsInterface through the global name CallBack.
        mDatabind.loadRoot.addJavascriptInterface(JsInterface(), "CallBack")
    }

    private var mClick = false
    private var mIsLand = false
    private var mClickLand = true
    private var mClickPort = true
    private var mOrientationListener: OrientationEventListener? = null

    // 在横屏和竖屏之间切换
    private fun fullScreen() {
        // Requests the orientation opposite to the current one, which then stays fixed until
        // changed again.
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun onConfigurationChanged(config: Configuration) {
        super.onConfigurationChanged(config)
    }

    /**
     * Draws the status bar into the R.id.status view in white, with icon colour switching
     * automatically on light backgrounds.
     */
    override fun initStatusBar() {
        val immersionBar = ImmersionBar.with(this)
        immersionBar.statusBarView(findViewById(R.id.status))
        immersionBar.autoDarkModeEnable(true)
        immersionBar.statusBarColor(R.color.white).init()
    }

    override fun initData() {
        // The upgrade request feeds updataBean and the config request feeds the page load.
        mViewModel.getUpdata()
        mViewModel.getConfig()
    }

    override fun initView(savedInstanceState: Bundle?) {

        mDatabind.mainmodel = mViewModel

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {

            // At the first page, back needs two presses within 2000 ms. exitTime starts at 0, so
            // the first press always shows the toast. A press at 10000 ms stores that time, and a
            // press at 11500 ms (1500 apart) finishes the activity. A press at 12500 ms instead
            // (2500 apart) only shows the toast again.
            override fun handleOnBackPressed() {
                if (mDatabind.loadRoot.canGoBack()) {
                    //当webview不是处于第一页面时，返回上一个页面
                    mDatabind.loadRoot.goBack()
                    mDatabind.loadRoot.clearCache(true)
                    mDatabind.loadRoot.clearFormData()
                } else if (System.currentTimeMillis() - exitTime > 2000) {
                    toast("再按一次退出程序")
                    exitTime = System.currentTimeMillis()
                } else {
                    finish()
                }

            }

        })
    }

    override fun reLoad() {
        // Repeats both start-up requests; a new config emission reloads the page.
        mViewModel.getUpdata()
        mViewModel.getConfig()
    }

    var exitTime = 0L

    override fun immersionBarEnabled(): Boolean {
        return true
    }

    override fun layoutId(): Int {
        return R.layout.activity_main_x5
    }

    inner class JsInterface() {

        @JavascriptInterface
        fun finish(string: String) {
            // The argument is ignored; this acts like the back button, so it may go back in the
            // page instead of closing the activity.
            runOnUiThread { onBackPressed() }
        }

        @JavascriptInterface
        fun share(string: String) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, string)
            //设置分享列表的标题，并且每次都显示分享列表
            startActivity(Intent.createChooser(intent, "分享到:"))
        }

    }
}
