/*
 * Base for screens built from a view model type and a binding type given as type arguments.
 * onCreate gets the view model from a ViewModelProvider, inflates layoutId() as the content view
 * and makes the binding by calling the binding class's static bind(View) through reflection. It
 * then runs initStatusBar (only when immersionBarEnabled() is true), initView, createObserver and
 * initData, in that order. A network callback, registered last and unregistered in onDestroy,
 * calls reLoad on the UI thread when a network comes back after a loss.
 */
package com.quavavel.live.base.myappbase

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.lang.reflect.ParameterizedType

/** Makes the view model and binding of its type arguments, runs the hooks, and [reLoad]s when the network returns. */
@Suppress("UNCHECKED_CAST")
abstract class BaseDbActivity<VM : ViewModel, DB : Any> : ComponentActivity() {

    lateinit var mViewModel: VM
    lateinit var mDatabind: DB

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // Starts false, so an onAvailable with no onLost before it reloads nothing, such as the
        // one for a network already up at registration.
        var lost = false

        override fun onLost(network: Network) {
            lost = true
        }

        override fun onAvailable(network: Network) {
            if (lost) runOnUiThread { reLoad() }
            lost = false
        }
    }

    abstract fun layoutId(): Int
    abstract fun initView(savedInstanceState: Bundle?)
    abstract fun createObserver()
    abstract fun initData()
    abstract fun initStatusBar()
    abstract fun immersionBarEnabled(): Boolean
    abstract fun reLoad()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The runtime class must extend this one directly with concrete type arguments, VM first
        // and DB second, or this cast or the index fails.
        val types = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments
        mViewModel = ViewModelProvider(this)[types[0] as Class<VM>]
        val root = layoutInflater.inflate(layoutId(), null)
        setContentView(root)
        mDatabind = (types[1] as Class<*>).getMethod("bind", View::class.java).invoke(null, root) as DB
        if (immersionBarEnabled()) initStatusBar()
        initView(savedInstanceState)
        createObserver()
        initData()
        getSystemService(ConnectivityManager::class.java).registerNetworkCallback(NetworkRequest.Builder().build(), networkCallback)
    }

    override fun onDestroy() {
        getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(networkCallback)
        super.onDestroy()
    }
}
