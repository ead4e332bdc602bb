// Stand-in for drake's tooltip library (not served here): toast(text) shows an Android Toast.
package com.drake.tooltip

import android.content.Context
import android.widget.Toast

fun Context.toast(text: CharSequence) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
