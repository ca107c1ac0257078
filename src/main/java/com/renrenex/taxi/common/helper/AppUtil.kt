/*
 * Static helpers for formatting prices, showing and hiding the soft keyboard, building color lists
 * and checking connectivity. Every member sits in the companion object and keeps no state, so each
 * call depends only on its arguments and on system services read through the given Context.
 */
package com.renrenex.taxi.common.helper

import android.content.Context
import android.content.res.ColorStateList
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

class AppUtil {
    companion object{
        fun formatVnCurrence(price: String): String {
            var mPrice = price
            var resultedValue = ""
            try {
                val numberCurrencyFormat = DecimalFormat("#,##0.00")
                numberCurrencyFormat.currency = Currency.getInstance(Locale.US)
                if (TextUtils.isEmpty(mPrice)) {
                    mPrice = "0"
                }
                // Trim leading and trailing whitespace/control characters: as in String.trim, every
                // char at or below a space counts as whitespace.
                mPrice = mPrice.trim { it <= ' ' }
                val valueConverted = numberCurrencyFormat.format(mPrice.toDouble())
                try {
                    // In the replacement text the backslash escapes the dot, so each comma becomes
                    // a literal dot.
                    resultedValue = valueConverted.replace(",".toRegex(), "\\.")
                    try {
                        if (resultedValue.endsWith(".00")) {
                            val i = resultedValue.lastIndexOf(".00")
                            if (i != -1) {
                                resultedValue = resultedValue.substring(0, i)
                            }
                        }
                        resultedValue = String.format("%sđ", resultedValue)
                    } catch (e: Exception) {
                    }
                } catch (e: Exception) {
                    resultedValue = valueConverted
                }
            } catch (e2: Exception) {
                resultedValue = mPrice
            }
            return resultedValue
        }

        fun showPriceInVN(price: Double?): String {
            // A null price gives a fixed placeholder; any other value uses the platform currency
            // format for the vi-VN locale.
            return if (price == null) "一" else NumberFormat.getCurrencyInstance(Locale("vi", "VN")).format(price)
        }


        fun hiddenKeyboard(v: View, context: Context?) {
            if (context != null) {
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }

        /**
         * Pressing Next hides the keyboard and returns true, which consumes the action so focus
         * stays in this field. Other actions return false and get the default handling.
         */
        fun hiddenFocusEditText(editText: EditText, context: Context?) {
            editText.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    hiddenKeyboard(v, context)
                    return@OnEditorActionListener true
                }
                false
            })
        }

        /**
         * Resolves the color resource once and wraps it so that every view state uses that single
         * color.
         */
        fun Context.colorList(@ColorRes color: Int): ColorStateList{
            return ColorStateList.valueOf(ContextCompat.getColor(this, color))
        }

        /**
         * Returns false when the system reports no network list or none of the networks is
         * connected.
         */
        fun isConnectedInternet(context: Context): Boolean {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfos = connectivityManager.allNetworkInfo
            if (networkInfos != null) {
                // Connected as soon as any network reports a connected state
                for (i in networkInfos.indices) {
                    if (networkInfos[i].state == NetworkInfo.State.CONNECTED) {
                        return true
                    }
                }
            }
            return false
        }

        fun showKeyBoard(context: Context?, view: View) {
            // The context must not be null: the safe call then yields null and the !! throws.
            val inputManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            inputManager!!.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }
}
