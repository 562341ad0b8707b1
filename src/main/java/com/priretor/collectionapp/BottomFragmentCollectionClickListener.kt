package com.priretor.collectionapp

import android.app.AlertDialog
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText

/**
 * Keeps the form fields, the collection fragment and the dialog, so a click can pass them all to
 * onClickAction at once.
 */
class BottomFragmentCollectionClickListener(
    private val text: EditText,
    private val text1: EditText,
    private val view: AutoCompleteTextView,
    private val collection: BottomFragmentCollection,
    private val text2: EditText,
    private val text3: EditText,
    private val text4: EditText,
    private val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(v: View?) {
        onClickAction(text, text1, view, collection, text2, text3, text4, dialog, v)
    }
}
