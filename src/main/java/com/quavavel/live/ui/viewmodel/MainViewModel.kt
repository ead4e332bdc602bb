/*
 * Asks the backend for the global config and for the upgrade offer, each a POST to baseUrl named
 * by its apiName. Each answer is set on its LiveData from viewModelScope, on the main thread. A
 * failed or unparsable request is only logged and sets nothing.
 */
package com.quavavel.live.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.drake.logcat.LogCat
import com.quavavel.live.entity.GetConfigGlobalBean
import com.quavavel.live.entity.GetConfigUpgradeBean
import com.quavavel.live.http.base.baseUrl
import com.quavavel.live.request.BaseRequestBean
import kotlinx.coroutines.launch
import nethttp.RxHttp
import rxhttp.toAwait

class MainViewModel : ViewModel() {

    val getConfigGlobalBean = MutableLiveData<GetConfigGlobalBean>()
    val updataBean = MutableLiveData<GetConfigUpgradeBean>()

    fun getConfig() = viewModelScope.launch {
        request<GetConfigGlobalBean>("getConfigGlobal")?.let { getConfigGlobalBean.value = it }
    }

    fun getUpdata() = viewModelScope.launch {
        // An offer with an empty url is dropped, so updataBean only ever carries an offer with an
        // APK to download.
        request<GetConfigUpgradeBean>("getConfigUpgrade")?.takeIf { it.url.isNotEmpty() }?.let { updataBean.value = it }
    }

    /**
     * Inline and reified so that T's class reaches the JSON parse; any Exception, including a bad
     * HTTP status, turns into null.
     */
    private suspend inline fun <reified T> request(apiName: String): T? = try {
        RxHttp.postBody(baseUrl).setBody(BaseRequestBean(apiName)).toAwait<T>().await()
    } catch (e: Exception) {
        LogCat.e("$apiName: $e")
        null
    }
}
