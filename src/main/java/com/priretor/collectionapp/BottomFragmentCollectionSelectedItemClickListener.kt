/*
 * Captures the amount field, a fixed balance, the adapter, a row index and the dialog once at
 * construction, and passes them with the clicked view to onClickAction on each click.
 */
package com.priretor.collectionapp

import android.app.AlertDialog
import android.view.View
import android.widget.EditText

class BottomFragmentCollectionSelectedItemClickListener(
    private val amount: EditText,
    private val balance: Float,
    private val adapter: BottomFragmentCollection.SelectedItemAdapter,
    private val index: Int,
    private val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(v: View?) {
        onClickAction(amount, balance, adapter, index, dialog, v)
    }
}
