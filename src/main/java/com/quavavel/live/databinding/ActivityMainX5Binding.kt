/*
 * Holds the activity_main_x5 views, each looked up once by id on construction; BaseDbActivity
 * reaches this class through the static bind(View), which it calls with a null receiver.
 */
package com.quavavel.live.databinding

import android.view.View
import com.quavavel.live.R
import com.quavavel.live.ui.viewmodel.MainViewModel
import com.tencent.smtt.sdk.WebView

/** Binding of the layout activity_main_x5, as the data-binding compiler would make it. */
class ActivityMainX5Binding(root: View) {
    val loadRoot: WebView = root.findViewById(R.id.loadRoot)
    val llBack: View = root.findViewById(R.id.llBack)
    val ivShare: View = root.findViewById(R.id.ivShare)
    val ivRefresh: View = root.findViewById(R.id.ivRefresh)
    val ivLogo: View = root.findViewById(R.id.ivLogo)
    var mainmodel: MainViewModel? = null

    companion object {
        /**
         * Makes bind a real static method, which a reflective invoke with a null instance needs.
         */
        @JvmStatic
        fun bind(view: View) = ActivityMainX5Binding(view)
    }
}
