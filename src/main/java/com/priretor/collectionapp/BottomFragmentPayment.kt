/*
 * Shows a full-height bottom sheet where the user builds a list of payment lines against a given
 * total and passes the result back through a callback. newInstance stores the callback, the main
 * customer code, a JSON list of customers and the total. onCreateView then fills the header, loads
 * payment modes and banks from local JSON files via retrieveGeneral, and wires the buttons.
 * addPaymentDialog appends entries to paymentArrayList, and the adapter uses that same list
 * object, so adding and removing act on one list, with calculatePayment refreshing the paid total
 * after each change. Make Payment compares the paid total with the total and, once confirmed,
 * sends a PAYMENT_GREEN map carrying the JSON from generateSelectedItem; the close button sends
 * BACK instead.
 */
package com.priretor.collectionapp

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.priretor.collectionapp.classes.HandlerApi
import com.priretor.collectionapp.classes.HandlerDatabase
import com.priretor.collectionapp.classes.HandlerFiles
import com.priretor.collectionapp.classes.HandlerPhoto
import com.priretor.collectionapp.classes.HandlerUtilities
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.card.MaterialCardView
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.snackbar.Snackbar

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every exit from the sheet goes through parentResultCallback, so newInstance must have set it
 * before the sheet is shown.
 */
class BottomFragmentPayment : BottomSheetDialogFragment() {

    //region Declarations
    private lateinit var closeButton: ImageButton
    private lateinit var dialogFrame: FrameLayout
    private lateinit var coverFrame: FrameLayout
    private lateinit var infoButton: ImageButton
    private lateinit var customerName: TextView
    private lateinit var customerCode: TextView
    private lateinit var multipleCustomerCard: MaterialCardView
    private lateinit var multipleCustomer: TextView
    private lateinit var totalAmount: TextView
    private lateinit var paymentAmount: TextView
    private lateinit var addPaymentCard: MaterialCardView
    private lateinit var makePaymentCard: MaterialCardView

    private lateinit var paymentRecyclerView: RecyclerView
    private lateinit var paymentAdapter: PaymentAdapter
    /**
     * Replaced with a fresh list in onCreateView before the adapter is built, so the adapter's
     * dataSet and this field are the same list object from then on.
     */
    private var paymentArrayList : MutableList<PaymentArrayList> = mutableListOf()

    /**
     * Set in onCreateView; the dialogs and dropdown adapters built later read these, so they must
     * not run before the view is created.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity

    private lateinit var parentResultCallback: PResultCallback
    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerFiles: HandlerFiles
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerPhotos: HandlerPhoto

    private var snackbar: Snackbar? = null

    // list for spinner
    val paymentModeList = ArrayList<Globe>()
    /**
     * Filled by retrieveGeneral and handed directly to the dropdown adapters in addPaymentDialog.
     */
    val bankList = ArrayList<Globe>()

    private var userId: String = ""
    private var userSession: String = ""
    private var mainCode: String = ""
    private var customerListStr: String = ""
    private var totalAmountStr: String = "0.00"
    //endregion

    companion object {
        /**
         * The values are written straight into fields rather than an arguments Bundle, so a copy
         * that the system rebuilds does not have them.
         */
        fun newInstance(parentResultCallback: PResultCallback, mainCode: String,
                        customerListStr: String, totalAmountStr: String): BottomFragmentPayment {
            val f = BottomFragmentPayment()
            f.parentResultCallback = parentResultCallback
            f.mainCode = mainCode
            f.customerListStr = customerListStr
            f.totalAmountStr = totalAmountStr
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

        val view: View = inflater.inflate(R.layout.bottom_fragment_payment, null)
        view.setBackgroundColor(resources.getColor(R.color.white))

        //region Assign Variables
        context = requireContext()
        activity = requireActivity()

        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerUtilities = HandlerUtilities(context, activity)
        handlerFiles = HandlerFiles(context, activity)
        handlerPhotos = HandlerPhoto(context, activity)
        //endregion

        //region Close Button
        closeButton = view.findViewById<ImageButton>(R.id.button_close)
        // BACK is reported to the caller before the sheet closes, so the caller can tell closing
        // apart from paying.
        closeButton.setOnClickListener{
            val tempHashMap = HashMap<String, String>()
            tempHashMap["type"] = "BACK"
            parentResultCallback.sendResultValue(tempHashMap)
            dismiss()
        }
        //endregion

        //region Assign Views
        dialogFrame = view.findViewById(R.id.dialog_frame)
        coverFrame = view.findViewById(R.id.cover_frame)
        infoButton = view.findViewById(R.id.button_info)
        customerName = view.findViewById(R.id.customer_name)
        customerCode = view.findViewById(R.id.customer_code)
        multipleCustomerCard = view.findViewById(R.id.multiple_customer_card)
        multipleCustomer = view.findViewById(R.id.multiple_customer)

        // customerListStr must be a JSON array of objects with "code" and "name"; getString throws
        // if either is missing. The first entry whose code equals mainCode fills the header, and
        // if none matches, the header views keep the text from the layout.
        val tempJson = JSONArray(customerListStr)
        for(i in 0 until tempJson.length()){
            val tempObject = tempJson.getJSONObject(i)
            if(tempObject.getString("code") == mainCode){
                customerName.text = tempObject.getString("name")
                customerCode.text = tempObject.getString("code")
                break
            }
        }
        // The count shown excludes the main customer, for example 3 entries give "+ 2 customers".
        if(tempJson.length() > 1){
            multipleCustomer.text = "+ ${tempJson.length() - 1} customers"
            multipleCustomerCard.visibility = View.VISIBLE
        }else{
            multipleCustomerCard.visibility = View.GONE
        }

        totalAmount = view.findViewById(R.id.total_amount)
        paymentAmount = view.findViewById(R.id.total_payment)
        totalAmount.text = totalAmountStr
        addPaymentCard = view.findViewById(R.id.add_payment_card)
        addPaymentCard.setOnClickListener {
            addPaymentDialog()
        }

        makePaymentCard = view.findViewById(R.id.make_payment_card)
        makePaymentCard.setOnClickListener {
            // Both totals are read back from their labels, so those labels must hold plain decimal
            // text, which is why calculatePayment formats with Locale.ROOT.
            val ttlAmount  = totalAmount.text.toString().toFloat()
            val ttlPayment  = paymentAmount.text.toString().toFloat()
            // Three cases, for example with a total of 100.00: a paid total of 90.00 only shows a
            // toast, 110.00 asks for confirmation with an overpay warning, and 100.00 asks a plain
            // confirmation.
            if(ttlPayment < ttlAmount){
                Toast.makeText(context, "Total Payment is lesser than total amount", Toast.LENGTH_SHORT).show()
            }else{
                if(ttlPayment > ttlAmount){
                    val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
                    dialogBuilder.setTitle("Warning")
                    dialogBuilder.setMessage("Pay amount is more than total amount. Proceed with payment?")
                    // The confirmed result holds the paid total as shown and the payment lines as
                    // a JSON array; the sheet closes only after the callback returns.
                    dialogBuilder.setPositiveButton("Proceed") { dialog: DialogInterface, which: Int ->
                        val selectedPaymentStr = generateSelectedItem()

                        val tempHashMap = HashMap<String, String>()
                        tempHashMap["type"] = "PAYMENT_GREEN"
                        tempHashMap["payment_amount"] = paymentAmount.text.toString()
                        tempHashMap["payment_mode"] = selectedPaymentStr
                        parentResultCallback.sendResultValue(tempHashMap)

                        dialog.dismiss()
                        dismiss()

                    }
                    dialogBuilder.setNegativeButton("Cancel") { dialog, which ->
                        dialog.dismiss()
                    }
                    val dialog = dialogBuilder.create()
                    dialog.show()
                }else{
                    val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
                    dialogBuilder.setTitle("Warning")
                    dialogBuilder.setMessage("Proceed with payment?")
                    // Same result as the overpay branch; only the warning text differs.
                    dialogBuilder.setPositiveButton("Proceed") { dialog: DialogInterface, which: Int ->
                        val selectedPaymentStr = generateSelectedItem()

                        val tempHashMap = HashMap<String, String>()
                        tempHashMap["type"] = "PAYMENT_GREEN"
                        tempHashMap["payment_amount"] = paymentAmount.text.toString()
                        tempHashMap["payment_mode"] = selectedPaymentStr
                        parentResultCallback.sendResultValue(tempHashMap)

                        dialog.dismiss()
                        dismiss()

                    }
                    dialogBuilder.setNegativeButton("Cancel") { dialog, which ->
                        dialog.dismiss()
                    }
                    val dialog = dialogBuilder.create()
                    dialog.show()
                }
            }
        }

        paymentRecyclerView = view.findViewById(R.id.recycle_view)
        paymentArrayList = mutableListOf()
        // Passing this fragment lets the adapter call calculatePayment after a removal.
        paymentAdapter = PaymentAdapter(paymentArrayList, context, this)

        val verticalLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        paymentRecyclerView.layoutManager = verticalLayoutManager
        paymentRecyclerView.itemAnimator = DefaultItemAnimator()
        paymentRecyclerView.adapter = paymentAdapter

        //endregion
        retrieveGeneral()

        return view
    }

    /**
     * Both lists are cleared first, so a repeated call replaces the entries instead of adding them
     * twice. Each file must hold a JSON array of objects with "code" and "name"; text that is not
     * a JSON array makes the JSONArray constructor throw.
     */
    private fun retrieveGeneral(){
        paymentModeList.clear()
        bankList.clear()
        val paymentModeStr = handlerFiles.readFile("GENERAL", "payment_mode.json")
        var paymentModeArray = JSONArray(paymentModeStr)
        for( i in 0 until paymentModeArray.length()){
            val paymentModeObject = paymentModeArray.getJSONObject(i)
            paymentModeList.add(Globe(paymentModeObject.getString("code"),paymentModeObject.getString("name")))
        }

        val bankStr = handlerFiles.readFile("GENERAL", "bank.json")
        var bankArray = JSONArray(bankStr)
        for( i in 0 until bankArray.length()){
            val bankObject = bankArray.getJSONObject(i)
            bankList.add(Globe(bankObject.getString("code"),bankObject.getString("name")))
        }
    }

    /**
     * One payment line. The string fields hold an empty string when not given, and the adapter
     * hides the matching card for each empty one; amount is already rounded to two decimals when
     * added.
     */
    class PaymentArrayList (  var modeCode: String,
                                   var modeName: String,
                                    var amount: Float,
                                    var bankCode: String,
                                    var bankName: String,
                                    var referenceNo: String,
                                    var chequeNo: String,
                                    var chequeDate: String
    )

    /**
     * Casts fragment to BottomFragmentPayment when an item is removed, so it must be given that
     * fragment, as onCreateView does.
     */
    private class PaymentAdapter(private val list: MutableList<PaymentArrayList>, private val context: Context, private val fragment: Fragment) : RecyclerView.Adapter<PaymentAdapter.MyViewHolder>() {

        private var dataSet : MutableList<PaymentArrayList> = mutableListOf()

        init {
            // Keeps the list it is given rather than a copy, so removeAt here also shrinks the
            // fragment's paymentArrayList.
            dataSet = list
        }

        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.view_payment_list, parent, false)) {
            var itemCard : MaterialCardView? = itemView.findViewById(R.id.item_card)
            var itemIndex : TextView? = itemView.findViewById(R.id.item_index)
            var itemPaymentMode : TextView? = itemView.findViewById(R.id.item_payment_mode)
            var itemPayAmount : TextView? = itemView.findViewById(R.id.item_pay_amount)
            var itemBank : TextView? = itemView.findViewById(R.id.item_bank)
            var itemReference : TextView? = itemView.findViewById(R.id.item_reference)
            var itemChequeNo : TextView? = itemView.findViewById(R.id.item_check_no)
            var itemChequeDate : TextView? = itemView.findViewById(R.id.item_check_date)
            var itemBankCard: MaterialCardView? = itemView.findViewById(R.id.item_bank_card)
            var itemReferenceCard: MaterialCardView? = itemView.findViewById(R.id.item_reference_card)
            var itemChequeNoCard: MaterialCardView? = itemView.findViewById(R.id.item_check_no_card)
            var itemChequeDateCard: MaterialCardView? = itemView.findViewById(R.id.item_check_date_Card)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            // Labels are 1-based, so the first row shows "1.".
            holder.itemIndex?.text = "${position + 1}."
            holder.itemPaymentMode?.text = dataSet[position].modeName
            holder.itemPayAmount?.text =  String.format("%.2f", dataSet[position].amount)
            // Each optional field is shown only when it is not an empty string. Because holders
            // are reused, each branch also sets visibility back to VISIBLE, so a card hidden for
            // one row shows again for the next.
            if(dataSet[position].bankName != ""){
                holder.itemBank?.text = dataSet[position].bankName
                holder.itemBankCard?.visibility = View.VISIBLE
            }else{
                holder.itemBankCard?.visibility = View.GONE
            }
            if(dataSet[position].referenceNo != ""){
                holder.itemReference?.text = dataSet[position].referenceNo
                holder.itemReferenceCard?.visibility = View.VISIBLE
            }else{
                holder.itemReferenceCard?.visibility = View.GONE
            }
            if(dataSet[position].chequeNo != ""){
                holder.itemChequeNo?.text = dataSet[position].chequeNo
                holder.itemChequeNoCard?.visibility = View.VISIBLE
            }else{
                holder.itemChequeNoCard?.visibility = View.GONE
            }
            if(dataSet[position].chequeDate != ""){
                holder.itemChequeDate?.text = dataSet[position].chequeDate
                holder.itemChequeDateCard?.visibility = View.VISIBLE
            }else{
                holder.itemChequeDateCard?.visibility = View.GONE
            }

            // A new listener is set on each bind; it reads the position only when removal is
            // confirmed, not when the row was bound.
            holder.itemCard?.setOnClickListener {

                val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
                dialogBuilder.setTitle("Warning")
                dialogBuilder.setMessage("Do you want to remove this payment?")
                // After removal the paid total is recalculated from the shared list, so the Make
                // Payment check sees the new sum.
                dialogBuilder.setPositiveButton("Remove") { dialog: DialogInterface, which: Int ->
                    // the bound position goes stale once earlier items are removed
                    val currentPosition = holder.adapterPosition
                    if (currentPosition != RecyclerView.NO_POSITION) {
                        dataSet.removeAt(currentPosition)
                        notifyItemRemoved(currentPosition)
                        // The rows below move up, so their index labels are redrawn.
                        notifyItemRangeChanged(currentPosition, dataSet.size - currentPosition)
                        (fragment as BottomFragmentPayment).calculatePayment()
                    }

                    dialog.dismiss()
                }
                dialogBuilder.setNegativeButton("Cancel") { dialog, which ->
                    dialog.dismiss()
                }
                val dialog = dialogBuilder.create()
                dialog.show()
            }
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }
    }

    /**
     * Builds the payment_mode value, one object per line in list order, for example
     * [{"mode":"M1","amount":"50.00","bank":"","reference_no":"","cheque_no":"","cheque_date":""}];
     * an empty list gives "[]".
     */
    private fun generateSelectedItem(): String{
        val tempArray = JSONArray()

        for (i in 0 until paymentArrayList.size){
            val tempObject = JSONObject()
            tempObject.put("mode",paymentArrayList[i].modeCode)
            // Amounts go out as strings with two decimals and a point separator in any locale.
            tempObject.put("amount",String.format(Locale.ROOT, "%.2f", paymentArrayList[i].amount))
            tempObject.put("bank",paymentArrayList[i].bankCode)
            tempObject.put("reference_no",paymentArrayList[i].referenceNo)
            tempObject.put("cheque_no",paymentArrayList[i].chequeNo)
            tempObject.put("cheque_date",paymentArrayList[i].chequeDate)
            tempArray.put(tempObject)
        }
        return tempArray.toString()
    }

    /**
     * Builds the add-payment form. Selected codes live in local variables captured by the
     * listeners, and each new dialog starts them empty.
     */
    private fun addPaymentDialog(){
        val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)

        val inflater = this.layoutInflater
        val view = inflater.inflate(R.layout.dialog_payment, null)
        dialogBuilder.setView(view)

        // Set only by picking an item from the dropdown; typing in the field alone leaves it
        // empty, and Apply then rejects the entry.
        var selectedPaymentCode = ""
        val paymentMode = view.findViewById<AutoCompleteTextView>(R.id.payment_mode)
        val paymentModeAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, paymentModeList)
        paymentMode.setAdapter(paymentModeAdapter)
        paymentMode.setOnItemClickListener { parent, view, position, id ->
            val cpy = paymentModeAdapter.getItem(position)
            // The chosen item's id is kept as the code, while the field's visible text is later
            // stored as the name.
            selectedPaymentCode = cpy!!.id
        }

        // Bank is optional; with no pick, an empty code and whatever text is in the field are
        // stored.
        var selectedBankCode = ""
        val bank = view.findViewById<AutoCompleteTextView>(R.id.bank)
        val bankAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, bankList)
        bank.setAdapter(bankAdapter)
        bank.setOnItemClickListener { parent, view, position, id ->
            val cpy = bankAdapter.getItem(position)
            selectedBankCode = cpy!!.id
        }

        val paymentAmountEdit = view.findViewById<EditText>(R.id.payment_amount)

        val referenceNo = view.findViewById<EditText>(R.id.reference_no)

        val chequeNo = view.findViewById<EditText>(R.id.cheque_no)
        val chequeDate = view.findViewById<EditText>(R.id.cheque_date)
        // Tapping the field opens a date picker instead of relying on typed input; the chosen day
        // replaces the field text.
        chequeDate.setOnClickListener {

            val builder = MaterialDatePicker.Builder.datePicker()
            val picker = builder.build()
            // Shown on this fragment's child manager so the picker is tied to the sheet's
            // lifecycle.
            picker.show(childFragmentManager, picker.toString())
            picker.addOnPositiveButtonClickListener {
                // Respond to positive button click.
                val sf = SimpleDateFormat("yyyy-MM-dd")
                // The picker gives midnight UTC of the chosen day.
                sf.timeZone = TimeZone.getTimeZone("UTC")
                val date = Date(it)
                val selectedDate = sf.format(date)
                chequeDate.setText(selectedDate)
            }
        }

        // Apply and Cancel are buttons in the custom layout, not the dialog's own buttons, so the
        // dialog stays open until dismiss is called and a failed check leaves the form in place.
        val applyBtn = view.findViewById<Button>(R.id.button_apply)
        val cancelBtn = view.findViewById<Button>(R.id.button_cancel)

        // The dialog is created and shown before the button listeners are attached; the listeners
        // only need the dialog reference to close it.
        val dialog = dialogBuilder.create()
        dialog.show()

        applyBtn.setOnClickListener {
            // Payment mode and amount are required; bank, reference, cheque number and cheque date
            // may stay empty.
            if(selectedPaymentCode != "" && paymentAmountEdit.text.toString() != ""){
                // Rounds the typed amount to two decimals by formatting and parsing again, for
                // example "12.349" becomes "12.35" and then 12.35.
                val parseFloat = String.format(Locale.ROOT, "%.2f", paymentAmountEdit.text.toString().toFloat()).toFloat()
                paymentArrayList.add(PaymentArrayList(selectedPaymentCode, paymentMode.text.toString(),
                    parseFloat, selectedBankCode, bank.text.toString(), referenceNo.text.toString(),
                    chequeNo.text.toString(), chequeDate.text.toString()))

                // The entry was appended, so its index is the last one, size - 1.
                paymentAdapter.notifyItemInserted(paymentArrayList.size - 1)

                // Refreshes the paid-total label that Make Payment reads.
                calculatePayment()

                dialog.dismiss()
            }else{
                Toast.makeText(context, "payment mode & pay amount must not be empty", Toast.LENGTH_SHORT).show()
            }
        }

        cancelBtn.setOnClickListener {
            dialog.dismiss()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun calculatePayment(){
        var totalPaymentAmount = 0f
        for (i in paymentArrayList){
            totalPaymentAmount += i.amount
        }
        // A point separator whatever the locale, since the text is parsed back and sent.
        paymentAmount.text = String.format(Locale.ROOT, "%.2f", totalPaymentAmount)
    }

    /**
     * Uses a material BottomSheetDialog so the sheet behavior can be changed once it is shown.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = BottomSheetDialog(requireContext(), theme)

        // The sheet container only exists after the dialog is shown, so sizing and state are set
        // in the show listener.
        dialog.setOnShowListener {
            val parentLayout: View? =
                (it as BottomSheetDialog).findViewById(com.google.android.material.R.id.design_bottom_sheet)
            parentLayout?.let { it ->
                val behaviour = BottomSheetBehavior.from(it)
                // The height is set before the state becomes expanded, so the expanded sheet fills
                // the screen instead of wrapping its content.
                setupFullHeight(it)
                behaviour.state = BottomSheetBehavior.STATE_EXPANDED

                val behavior = BottomSheetBehavior.from(it)
                // Dragging is turned off, so the sheet cannot be swiped down, which leaves the
                // close button and the payment path as the ways out that report a result.
                behavior.isDraggable = false
            }
        }
        return dialog
    }

    /**
     * Replaces the container's height with MATCH_PARENT on its existing layout params and assigns
     * them back so the view lays out again with that height.
     */
    private fun setupFullHeight(bottomSheet: View) {
        val layoutParams = bottomSheet.layoutParams
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        bottomSheet.layoutParams = layoutParams
    }
}
