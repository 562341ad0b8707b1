/*
 * After every edit, treats the typed text as a percentage and shows ttlAmount times that
 * percentage over 100 in the given text view. The two other watcher callbacks do nothing.
 */
package com.priretor.collectionapp

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

class DiscountApplyTextWatcher(
    private val ttlAmount: Float,
    private val itemDiscountAmount: TextView
) : TextWatcher {
    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        if (s.toString().toFloatOrNull() != null) {
            // For example, with ttlAmount 250 and input 12.5, the result is 250 × 0.125 = 31.25.
            // String.format uses the default locale, so the decimal separator can vary.
            val tempTtl = ttlAmount * (s.toString().toFloat() / 100)
            itemDiscountAmount.text = String.format("%.2f", tempTtl)
        } else {
            // Empty or partial input such as "." or "-" clears the amount shown.
            itemDiscountAmount.text = ""
        }
    }
}
