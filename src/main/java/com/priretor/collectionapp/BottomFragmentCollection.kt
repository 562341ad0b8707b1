/*
 * Shows a full-height bottom sheet where a collection's selected documents are reviewed before
 * payment. newInstance hands in a callback and two JSON array strings; onCreateView parses the
 * customer list for the header and the selected items into itemArrayList. The main adapter, the
 * discount list's adapter and the two top-level onClickAction functions all work on that one list
 * object, so every edit is made in place, followed by a notify on the adapter and a call to
 * calculateTotal. Closing or proceeding serialises the list again with generateSelectedItem and
 * sends it through parentResultCallback as a HashMap whose "type" key says which button was used.
 */
package com.priretor.collectionapp

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.card.MaterialCardView
import com.google.android.material.datepicker.MaterialDatePicker

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * The collection sheet: what is paid on each selected document, ad hoc lines and discounts. Its
 * reply goes to parentResultCallback: "BACK" when closed, "PAYMENT" with the total to go on.
 */
class BottomFragmentCollection : BottomSheetDialogFragment() {

    /**
     * Bound in onCreateView; calculateTotal and the dialogs write to totalAmount and
     * totalDiscountAmount, so none of them may run before the view exists.
     */
    private lateinit var closeButton: ImageButton
    private lateinit var customerName: TextView
    private lateinit var customerCode: TextView
    private lateinit var multipleCustomerCard: MaterialCardView
    private lateinit var multipleCustomer: TextView
    private lateinit var totalAmount: TextView
    private lateinit var totalDiscountAmount: TextView
    private lateinit var addHocCard: MaterialCardView
    private lateinit var discountCard: MaterialCardView
    private lateinit var proceedPaymentCard: MaterialCardView

    private lateinit var itemRecyclerView: RecyclerView
    /**
     * Internal because the ad hoc apply action calls notifyDataSetChanged on it from outside the
     * class.
     */
    internal lateinit var selectedItemAdapter: SelectedItemAdapter
    /**
     * The single list that both adapters and the onClickAction functions change; it is replaced in
     * onCreateView before the adapter is built, and replacing it after that would leave the
     * adapter showing a different list.
     */
    internal var itemArrayList: MutableList<ItemArrayList> = mutableListOf()

    /**
     * Set in onCreateView from requireContext and requireActivity; the ad hoc apply action reads
     * collection.context for its toast.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity

    /**
     * Set only by newInstance, so an instance made any other way fails on the first button that
     * replies.
     */
    private lateinit var parentResultCallback: PResultCallback
    /**
     * Both stay empty unless newInstance fills them; onCreateView parses each as a JSON array.
     */
    private var customerListStr: String = ""
    private var selectedItemStr: String = ""

    companion object {
        /**
         * selectedItemStr is the JSON array that DialogFragmentCollectionList.generateSelectedItem
         * writes; the reply's item_list uses the same keys.
         */
        fun newInstance(parentResultCallback: PResultCallback, customerListStr: String, selectedItemStr: String): BottomFragmentCollection {
            val f = BottomFragmentCollection()
            f.parentResultCallback = parentResultCallback
            f.customerListStr = customerListStr
            f.selectedItemStr = selectedItemStr
            return f
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Rebuilt after rotation or process restore, it has lost what newInstance gave it, so it
        // closes rather than work on empty values.
        if (savedInstanceState != null) {
            dismiss()
            return null
        }
        // Inflated with no parent; the sheet's height comes from setupFullHeight once the dialog
        // shows.
        val view: View = inflater.inflate(R.layout.bottom_fragment_collection, null)
        view.setBackgroundColor(resources.getColor(R.color.white))

        // Captured here for the dialogs and adapters, which are only opened after this point.
        context = requireContext()
        activity = requireActivity()

        closeButton = view.findViewById(R.id.button_close)
        closeButton.setOnClickListener {
            // BACK still carries item_list, so changed amounts, discounts and ad hoc rows reach
            // the caller even when the user leaves without paying.
            val tempHashMap = HashMap<String, String>()
            tempHashMap["type"] = "BACK"
            tempHashMap["item_list"] = generateSelectedItem()
            parentResultCallback.sendResultValue(tempHashMap)
            dismiss()
        }

        customerName = view.findViewById(R.id.customer_name)
        customerCode = view.findViewById(R.id.customer_code)
        multipleCustomerCard = view.findViewById(R.id.multiple_customer_card)
        multipleCustomer = view.findViewById(R.id.multiple_customer)
        // Only the first customer is named; the rest are counted, e.g. three entries show "+ 2
        // customers". An empty array leaves name and code as the layout has them and hides the
        // card.
        val tempJson = JSONArray(customerListStr)
        if (tempJson.length() > 0) {
            customerName.text = tempJson.getJSONObject(0).getString("name")
            customerCode.text = tempJson.getJSONObject(0).getString("code")
        }
        if (tempJson.length() > 1) {
            multipleCustomer.text = "+ ${tempJson.length() - 1} customers"
            multipleCustomerCard.visibility = View.VISIBLE
        } else {
            multipleCustomerCard.visibility = View.GONE
        }

        totalAmount = view.findViewById(R.id.total_amount)
        totalDiscountAmount = view.findViewById(R.id.total_discount_amount)

        addHocCard = view.findViewById(R.id.add_hoc_card)
        addHocCard.setOnClickListener {
            addHocDialog()
        }

        discountCard = view.findViewById(R.id.discount_card)
        discountCard.setOnClickListener {
            discountSelectedDialog()
        }

        proceedPaymentCard = view.findViewById(R.id.proceed_payment_card)
        proceedPaymentCard.setOnClickListener {
            val tempHashMap = HashMap<String, String>()
            tempHashMap["type"] = "PAYMENT"
            // This is the text calculateTotal wrote, e.g. "150.00", always with a point.
            tempHashMap["total_amount"] = totalAmount.text.toString()
            tempHashMap["item_list"] = generateSelectedItem()
            parentResultCallback.sendResultValue(tempHashMap)
            dismiss()
        }

        itemArrayList = mutableListOf()
        // getString turns number values into text, so fields written as JSON numbers by
        // generateSelectedItem parse again with toFloat; a missing key throws JSONException and
        // non-numeric text throws NumberFormatException.
        val tempArray = JSONArray(selectedItemStr)
        for (i in 0 until tempArray.length()) {
            val tempObject = tempArray.getJSONObject(i)
            itemArrayList.add(
                ItemArrayList(
                    tempObject.getString("type"),
                    tempObject.getString("year"),
                    tempObject.getString("id"),
                    tempObject.getString("glCode"),
                    tempObject.getString("date"),
                    tempObject.getString("documentNo"),
                    tempObject.getString("referenceNo"),
                    tempObject.getString("description"),
                    tempObject.getString("debit").toFloat(),
                    tempObject.getString("credit").toFloat(),
                    tempObject.getString("cleared").toFloat(),
                    tempObject.getString("toPay").toFloat(),
                    tempObject.getString("discPerc").toFloat(),
                    tempObject.getString("discAmount").toFloat(),
                    tempObject.getString("addHoc")
                )
            )
        }
        // Sorted before the adapter is made, so positions handed to the dialogs match the rows
        // from the first bind.
        itemArrayList.sortWith(BottomFragmentCollectionDateComparator())

        itemRecyclerView = view.findViewById(R.id.recycle_view)
        // The adapter keeps this list itself, so rows added or changed here show after a notify.
        selectedItemAdapter = SelectedItemAdapter(itemArrayList, context, this)
        itemRecyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        itemRecyclerView.itemAnimator = DefaultItemAnimator()
        itemRecyclerView.adapter = selectedItemAdapter

        // Fills both totals before the sheet is first shown.
        calculateTotal()

        return view
    }

    /**
     * Debit rows add what is paid less their discount, other rows take off what is paid.
     */
    @SuppressLint("SetTextI18n")
    internal fun calculateTotal() {
        // Example: a DEBIT row with toPay 100 and discAmount 10 adds 90, a CREDIT row with toPay
        // 30 takes off 30, giving "60.00" and a discount of "10.00". A non-debit row's discAmount
        // counts towards the discount total but does not change the total.
        var total = 0f
        var discount = 0f
        for (item in itemArrayList) {
            if (item.type == "DEBIT") {
                total += item.toPay - item.discAmount
            } else {
                total -= item.toPay
            }
            discount += item.discAmount
        }
        // A point separator whatever the locale, since the payment sheet parses the total back.
        totalAmount.text = String.format(Locale.ROOT, "%.2f", total)
        totalDiscountAmount.text = String.format(Locale.ROOT, "%.2f", discount)
    }

    /**
     * The keys that DialogFragmentCollectionList.sendResultValue reads back.
     */
    private fun generateSelectedItem(): String {
        // Numbers go in as JSON numbers and addHoc as its string, e.g. "YES" for rows added in the
        // ad hoc dialog; onCreateView reads all of them back with getString.
        val tempArray = JSONArray()
        for (item in itemArrayList) {
            val tempObject = JSONObject()
            tempObject.put("type", item.type)
            tempObject.put("year", item.year)
            tempObject.put("id", item.id)
            tempObject.put("glCode", item.glCode)
            tempObject.put("date", item.date)
            tempObject.put("documentNo", item.documentNo)
            tempObject.put("referenceNo", item.referenceNo)
            tempObject.put("description", item.description)
            tempObject.put("debit", item.debit)
            tempObject.put("credit", item.credit)
            tempObject.put("cleared", item.cleared)
            tempObject.put("toPay", item.toPay)
            tempObject.put("discPerc", item.discPerc)
            tempObject.put("discAmount", item.discAmount)
            tempObject.put("addHoc", item.isAddHoc)
            tempArray.put(tempObject)
        }
        return tempArray.toString()
    }

    /**
     * Collects an ad hoc row's fields; the apply button is given the inputs and the dialog, and
     * the dialog stays open until that listener dismisses it.
     */
    private fun addHocDialog() {
        val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
        val view = layoutInflater.inflate(R.layout.dialog_add_hoc, null)
        dialogBuilder.setView(view)

        val documentNo = view.findViewById<EditText>(R.id.document_no)
        val documentDate = view.findViewById<EditText>(R.id.item_date)
        // Each tap opens a new picker; the chosen day is written as yyyy-MM-dd text, whose first
        // four characters later become the row's year.
        documentDate.setOnClickListener {
            val picker = MaterialDatePicker.Builder.datePicker().build()
            picker.show(childFragmentManager, picker.toString())
            picker.addOnPositiveButtonClickListener {
                documentDate.setText(SimpleDateFormat("yyyy-MM-dd").format(Date(it)))
            }
        }
        val type = view.findViewById<AutoCompleteTextView>(R.id.item_type)
        // The entries come from adhoc_arrays; the apply action treats only "DEBIT" as a debit and
        // any other type as a credit.
        type.setAdapter(ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, resources.getStringArray(R.array.adhoc_arrays)))
        val description = view.findViewById<EditText>(R.id.item_description)
        val referenceNo = view.findViewById<EditText>(R.id.reference_no)
        val amount = view.findViewById<EditText>(R.id.amount)

        val applyBtn = view.findViewById<Button>(R.id.button_apply)
        val cancelBtn = view.findViewById<Button>(R.id.button_cancel)

        // The listeners are set on the buttons of the custom layout, not on the dialog's own
        // buttons, so a failed check leaves the dialog open.
        val dialog = dialogBuilder.create()
        dialog.show()

        applyBtn.setOnClickListener(BottomFragmentCollectionClickListener(documentNo, documentDate, type, this, description, referenceNo, amount, dialog))
        cancelBtn.setOnClickListener {
            dialog.dismiss()
        }
    }

    /**
     * Lists the same rows in a second dialog; a tap there closes the list and opens
     * discountApplyDialog for that row's position.
     */
    private fun discountSelectedDialog() {
        val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
        val view = layoutInflater.inflate(R.layout.dialog_discount_selected, null)
        dialogBuilder.setView(view)
        val dialog = dialogBuilder.create()

        val itemRecyclerView = view.findViewById<RecyclerView>(R.id.item_recycler_view)
        itemRecyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        itemRecyclerView.itemAnimator = DefaultItemAnimator()
        // Built over the same itemArrayList, so the row indexes it passes to discountApplyDialog
        // are valid for the main list as well.
        itemRecyclerView.adapter = SelectedItemAdapter(itemArrayList, context, this) { position ->
            dialog.dismiss()
            discountApplyDialog(position)
        }

        val closeBtn = view.findViewById<Button>(R.id.button_close)
        dialog.show()
        closeBtn.setOnClickListener {
            dialog.dismiss()
        }
    }

    private fun discountApplyDialog(index: Int) {
        val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
        val view = layoutInflater.inflate(R.layout.dialog_discount_apply, null)
        dialogBuilder.setView(view)

        // The discount is based on toPay as it is now; discAmount is stored as a fixed amount and
        // is not recomputed if toPay changes later.
        val ttlAmount = itemArrayList[index].toPay
        val discountPerc = view.findViewById<EditText>(R.id.item_discount_perc)
        val itemDiscountAmount = view.findViewById<TextView>(R.id.item_discount)
        discountPerc.addTextChangedListener(DiscountApplyTextWatcher(ttlAmount, itemDiscountAmount))

        val applyBtn = view.findViewById<Button>(R.id.button_apply)
        val cancelBtn = view.findViewById<Button>(R.id.button_cancel)

        val dialog = dialogBuilder.create()
        dialog.show()

        applyBtn.setOnClickListener {
            // Any number parses, so the percentage has no range here; only empty or non-numeric
            // text shows the toast.
            if (discountPerc.text.toString().toFloatOrNull() != null) {
                val perc = discountPerc.text.toString().toFloat()
                itemArrayList[index].discPerc = perc
                // Example: toPay 200 at 15 percent gives discAmount 30, so that DEBIT row then
                // adds 170 to the total.
                itemArrayList[index].discAmount = ttlAmount * (perc / 100)
                // Only the main adapter is notified, because the discount list was already
                // dismissed when this dialog opened.
                selectedItemAdapter.notifyItemChanged(index)
                calculateTotal()
                dialog.dismiss()
            } else {
                Toast.makeText(context, "Discount percentage must not be empty", Toast.LENGTH_SHORT).show()
            }
        }
        cancelBtn.setOnClickListener {
            dialog.dismiss()
        }
    }

    /**
     * Full height, expanded and not draggable, so the sheet is left only through its buttons.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Uses the fragment's theme; the sheet's view is only reachable after the dialog shows,
        // hence the show listener.
        val dialog = BottomSheetDialog(requireContext(), theme)

        dialog.setOnShowListener {
            val parentLayout: View? =
                (it as BottomSheetDialog).findViewById(com.google.android.material.R.id.design_bottom_sheet)
            parentLayout?.let { it ->
                val behaviour = BottomSheetBehavior.from(it)
                setupFullHeight(it)
                // Expanded and not draggable at once, so the sheet never rests half open and
                // cannot be pulled down.
                behaviour.state = BottomSheetBehavior.STATE_EXPANDED
                behaviour.isDraggable = false
            }
        }
        return dialog
    }

    private fun setupFullHeight(bottomSheet: View) {
        val layoutParams = bottomSheet.layoutParams
        // MATCH_PARENT makes the sheet as tall as its window rather than the height its content
        // needs.
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        bottomSheet.layoutParams = layoutParams
    }

    /**
     * Rows of the sheet. A tap opens the amount dialog, or calls onPick where one is given (the
     * discount list).
     */
    class SelectedItemAdapter(
        val dataSet: MutableList<ItemArrayList>,
        private val context: Context,
        val fragment: Fragment,
        private val onPick: ((Int) -> Unit)? = null
    ) : RecyclerView.Adapter<SelectedItemAdapter.MyViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            val item = dataSet[position]
            holder.itemYear?.text = item.year
            // Ad hoc rows carry an empty glCode, so they show "ADD HOC" in its place.
            holder.itemGlCode?.text = if (item.isAddHoc == "YES") "ADD HOC" else item.glCode
            holder.itemDate?.text = item.date
            holder.itemDocNo?.text = item.documentNo
            holder.itemDescription?.text = item.description
            holder.itemReference?.text = item.referenceNo
            holder.itemType?.text = item.type

            // The document amount is debit for DEBIT rows and credit otherwise; e.g. debit 500
            // with cleared 200 shows a balance of 300.00 in green, while any non-debit balance is
            // shown in red.
            val documentAmount = if (item.type == "DEBIT") item.debit else item.credit
            val balance = documentAmount - item.cleared
            // These use the default locale and are display only; nothing parses them back.
            holder.itemDocumentAmount?.text = String.format("%.2f", documentAmount)
            holder.itemBalanceAmount?.text = String.format("%.2f", balance)
            holder.itemBalanceAmount?.setTextColor(ContextCompat.getColor(context, if (item.type == "DEBIT") R.color.green else R.color.red))
            holder.itemToPayAmount?.text = String.format("%.2f", item.toPay)
            holder.itemDiscount?.text = String.format("%.2f", item.discAmount)

            // The listener is set again on every bind; item and balance come from that bind, while
            // the position is read from the holder when the tap happens.
            holder.itemCard?.setOnClickListener {
                if (onPick != null) {
                    onPick.invoke(holder.adapterPosition)
                    return@setOnClickListener
                }
                val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
                val view = fragment.layoutInflater.inflate(R.layout.dialog_payment_amount, null)
                dialogBuilder.setView(view)

                val amount = view.findViewById<EditText>(R.id.amount)
                // Locale.ROOT keeps a point separator, so toFloatOrNull can read the prefilled
                // amount back when it is applied unchanged.
                amount.setText(String.format(Locale.ROOT, "%.2f", item.toPay))
                val applyBtn = view.findViewById<Button>(R.id.button_apply)
                val cancelBtn = view.findViewById<Button>(R.id.button_cancel)

                val dialog = dialogBuilder.create()
                dialog.show()

                // The row's balance is passed as the upper limit for the new amount to pay.
                applyBtn.setOnClickListener(BottomFragmentCollectionSelectedItemClickListener(amount, balance, this, holder.adapterPosition, dialog))
                cancelBtn.setOnClickListener {
                    dialog.dismiss()
                }
            }
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        /**
         * Each view is nullable, so a layout without one of these ids just leaves that field
         * unset.
         */
        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
            RecyclerView.ViewHolder(inflater.inflate(R.layout.view_selected_collection_list, parent, false)) {
            var itemCard: MaterialCardView? = itemView.findViewById(R.id.item_card)
            var itemYear: TextView? = itemView.findViewById(R.id.item_year)
            var itemGlCode: TextView? = itemView.findViewById(R.id.item_gl_code)
            var itemDate: TextView? = itemView.findViewById(R.id.item_date)
            var itemDocNo: TextView? = itemView.findViewById(R.id.item_doc_no)
            var itemDescription: TextView? = itemView.findViewById(R.id.item_description)
            var itemReference: TextView? = itemView.findViewById(R.id.item_reference)
            var itemType: TextView? = itemView.findViewById(R.id.item_type)
            var itemDocumentAmount: TextView? = itemView.findViewById(R.id.item_document_amount)
            var itemBalanceAmount: TextView? = itemView.findViewById(R.id.item_balance_amount)
            var itemToPayAmount: TextView? = itemView.findViewById(R.id.item_topay_amount)
            var itemDiscount: TextView? = itemView.findViewById(R.id.item_discount)
        }
    }

    /**
     * One row of the sheet, with the fields of DialogFragmentCollectionList.ItemArrayList.
     */
    class ItemArrayList(
        var type: String,
        var year: String,
        var id: String,
        var glCode: String,
        var date: String,
        var documentNo: String,
        var referenceNo: String,
        var description: String,
        var debit: Float,
        var credit: Float,
        var cleared: Float,
        var toPay: Float,
        var discPerc: Float,
        var discAmount: Float,
        var isAddHoc: String
    )
}

/**
 * The amount dialog's apply button: an empty amount, zero or more than the row's balance shows
 * the error and keeps the dialog; otherwise the row's amount to pay changes.
 */
fun onClickAction(amount: EditText, balance: Float, adapter: BottomFragmentCollection.SelectedItemAdapter, index: Int, dialog: AlertDialog, v: View?) {
    // Example with balance 300: empty text, 0 or 300.01 show the error and keep the dialog open,
    // while 250 sets toPay to 250.
    val errorText = dialog.findViewById<TextView>(R.id.item_error)
    val toPay = amount.text.toString().toFloatOrNull()
    if (toPay == null || toPay <= 0f || toPay > balance) {
        errorText.text = "Amount must be above 0 and not more than ${String.format("%.2f", balance)}"
        errorText.visibility = View.VISIBLE
    } else {
        // dataSet is the fragment's itemArrayList, so the new amount appears in calculateTotal at
        // once.
        adapter.dataSet[index].toPay = toPay
        adapter.notifyItemChanged(index)
        (adapter.fragment as BottomFragmentCollection).calculateTotal()
        dialog.dismiss()
    }
}

/**
 * The ad hoc dialog's apply button. Type and amount are required.
 */
fun onClickAction(documentNo: EditText, documentDate: EditText, type: AutoCompleteTextView, collection: BottomFragmentCollection, description: EditText, referenceNo: EditText, amount: EditText, dialog: AlertDialog, v: View?) {
    // Only the type and amount are checked; an empty date gives an empty year, since take(4) of ""
    // is "".
    val typeStr = type.text.toString()
    val amountValue = amount.text.toString().toFloatOrNull()
    if (typeStr == "" || amountValue == null) {
        Toast.makeText(collection.context, "Type & amount must not be empty", Toast.LENGTH_SHORT).show()
        return
    }
    val date = documentDate.text.toString()
    // The amount goes to debit or credit by type and also becomes toPay; e.g. CREDIT 50 gives
    // credit 50 and takes 50 off the total.
    collection.itemArrayList.add(
        BottomFragmentCollection.ItemArrayList(
            typeStr,
            date.take(4),
            "",
            "",
            date,
            documentNo.text.toString(),
            referenceNo.text.toString(),
            description.text.toString(),
            if (typeStr == "DEBIT") amountValue else 0f,
            if (typeStr == "DEBIT") 0f else amountValue,
            0f,
            amountValue,
            0f,
            0f,
            "YES"
        )
    )
    // The new row's position depends on the sort, so the whole list is notified instead of one
    // insertion.
    collection.itemArrayList.sortWith(BottomFragmentCollectionDateComparator())
    collection.selectedItemAdapter.notifyDataSetChanged()
    collection.calculateTotal()
    dialog.dismiss()
}
