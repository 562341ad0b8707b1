/*
 * Keeps the text fields, type picker, sheet and dialog given at construction and, on every click,
 * passes them together with the clicked view to onClickAction. The listener does no work of its
 * own.
 */
package com.priretor.collectionapp

import android.app.AlertDialog
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText

class BottomFragmentCollectionClickListener(
    private val documentNo: EditText,
    private val documentDate: EditText,
    private val type: AutoCompleteTextView,
    private val collection: BottomFragmentCollection,
    private val description: EditText,
    private val referenceNo: EditText,
    private val amount: EditText,
    private val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(v: View?) {
        onClickAction(documentNo, documentDate, type, collection, description, referenceNo, amount, dialog, v)
    }
}
