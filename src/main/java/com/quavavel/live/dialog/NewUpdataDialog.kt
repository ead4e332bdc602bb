/*
 * A dialog that offers an update: the caller fills in the tips, sets one listener for both OK and
 * close, marks the offer forced or not, and reveals and fills the progress bar while downloading.
 */
package com.quavavel.live.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.quavavel.live.R

class NewUpdataDialog(context: Context) : Dialog(context) {

    init {
        setContentView(R.layout.dialog_new_updata)
    }

    /**
     * Property initializers run after the init block above, in declaration order, so the layout is
     * already set when these lookups run.
     */
    val tvOk: TextView = findViewById(R.id.tvOk)
    private val ivClose: View = findViewById(R.id.ivClose)
    private val tvContent: TextView = findViewById(R.id.tvContent)
    private val progress: ProgressBar = findViewById(R.id.progress)

    /** An [upgradeType] of 2 is forced: no close button, and it can't be cancelled. */
    fun setFore(upgradeType: Int) {
        val fore = upgradeType == 2
        ivClose.visibility = if (fore) View.GONE else View.VISIBLE
        setCancelable(!fore)
    }

    fun setContent(tips: String?) {
        tvContent.text = tips
    }

    fun setOnViewClickListener(listener: View.OnClickListener) {
        ivClose.setOnClickListener(listener)
        tvOk.setOnClickListener(listener)
    }

    fun setProgressVisibily() {
        progress.visibility = View.VISIBLE
    }

    fun setProgress(currentSize: Long, totalSize: Long) {
        // Percent done, for example 2500 of 10000 bytes gives 250000 / 10000 = 25; multiplying
        // before dividing keeps the Long division from truncating to 0.
        progress.progress = (currentSize * 100 / totalSize).toInt()
    }
}
