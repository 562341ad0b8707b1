/*
 * Shows one finished collection as a full-height bottom sheet that cannot be swiped or backed
 * away, and lets the user print it or share it as an image. newInstance stores the callback, the
 * document number, the customer list, the collection JSON and any signature in plain fields.
 * onCreateView then reads the logged-in user from the database and the company, payment-mode and
 * bank lookups from JSON files, and only after that calls setup, which needs those values to fill
 * the header and the payment and document lists. When the sheet appears with no signature, the
 * user is asked whether to draw one, and the result replaces signatureStr for later printing. The
 * close button sends "FINAL" to the callback before dismissing.
 */
package com.priretor.collectionapp

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.priretor.collectionapp.classes.HandlerApi
import com.priretor.collectionapp.classes.HandlerDatabase
import com.priretor.collectionapp.classes.HandlerFiles
import com.priretor.collectionapp.classes.HandlerPhoto
import com.priretor.collectionapp.classes.HandlerUtilities
import com.priretor.collectionapp.print.PReceipt
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import se.warting.signatureview.views.SignaturePad

class BottomFragmentCollectionView : BottomSheetDialogFragment() {
    /**
     * Receives "FINAL" when the close button is pressed; set only by newInstance.
     */
    private lateinit var parentResultCallback: PResultCallback

    /**
     * The scroll view whose content becomes the shared receipt image.
     */
    private lateinit var contentView: NestedScrollView
    private lateinit var closeButton: ImageButton
    private lateinit var actionButton: MaterialButton

    private lateinit var companyName: TextView
    private lateinit var registrationNo: TextView
    private lateinit var customerName: TextView
    private lateinit var docNo: TextView
    private lateinit var docDate: TextView
    private lateinit var docAmt: TextView
    private lateinit var paidAmt: TextView
    private lateinit var collectorName: TextView
    private lateinit var collectorSignature: ImageView

    private lateinit var paymentAdapter: PaymentAdapter
    private lateinit var paymentRecyclerView: RecyclerView
    /**
     * Shared by reference with paymentAdapter, so setup must clear and fill this same list
     * instance rather than assign a new one, or the adapter keeps showing the old rows.
     */
    private var paymentArrayList: MutableList<PaymentList> = ArrayList<PaymentList>()

    private lateinit var documentAdapter: DocumentAdapter
    private lateinit var documentRecyclerView: RecyclerView
    /**
     * Shared with documentAdapter by reference in the same way as paymentArrayList.
     */
    private var documentArrayList: MutableList<DocumentList> = ArrayList<DocumentList>()

    internal lateinit var context: Context
    internal lateinit var activity: Activity
    lateinit var printReceipt: PReceipt

    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerFiles: HandlerFiles
    private lateinit var handlerPhotos: HandlerPhoto

    private var userId: String = ""
    private var userFullname: String = ""
    private var userSession: String = ""

    private var companyNameStr: String = ""
    private var registrationNoStr: String = ""

    private var documentNo: String = ""
    private var customerDetail: String = ""
    private var dataStr: String = ""

    /**
     * Holds the signature in the string form from handlerPhotos; an empty string means no
     * signature and triggers the prompt when the sheet is shown.
     */
    private var signatureStr: String = ""

    /**
     * Bank code to bank name, filled by retrieveGeneral and read by setup to swap codes for
     * display names.
     */
    private val bankList: HashMap<String, String> = HashMap()
    /**
     * Payment-mode code to mode name, filled by retrieveGeneral and read by setup.
     */
    private val paymentList: HashMap<String, String> = HashMap()

    companion object {
        // Sets fields directly instead of through an arguments bundle, so these values exist only
        // on this instance and are gone when the system recreates the fragment.
        fun newInstance(parentResultCallback: PResultCallback, documentNo: String, customerDetail: String, dataStr: String, signatureStr: String): BottomFragmentCollectionView {
            val f = BottomFragmentCollectionView()
            f.parentResultCallback = parentResultCallback
            f.documentNo = documentNo
            f.customerDetail = customerDetail
            f.dataStr = dataStr
            f.signatureStr = signatureStr
            return f
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Rebuilt after rotation or process restore, it has lost what newInstance gave it, so it
        // closes rather than work on empty values.
        if (savedInstanceState != null) {
            dismiss()
            return View(requireContext())
        }
        // Inflated without a parent, so the root's layout params come from the bottom sheet
        // container when it is attached.
        val view = inflater.inflate(R.layout.bottom_fragment_collection_view, null)
        view.setBackgroundColor(resources.getColor(R.color.white))

        context = requireContext()
        activity = requireActivity()
        // The handlers and printReceipt are built here, before any click handler or the show
        // listener can run, since those all read them.
        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerUtilities = HandlerUtilities(context, activity)
        handlerFiles = HandlerFiles(context, activity)
        handlerPhotos = HandlerPhoto(context, activity)
        printReceipt = PReceipt(context, activity)

        contentView = view.findViewById(R.id.content_view)

        closeButton = view.findViewById<ImageButton>(R.id.button_close)
        closeButton.setOnClickListener(View.OnClickListener { view ->
            parentResultCallback.sendResultValue("FINAL")
            dismiss()
        })

        actionButton = view.findViewById(R.id.button_action)
        actionButton.setOnClickListener(View.OnClickListener { view ->
            val bottomSheetDialog = BottomSheetDialog(context, R.style.BottomSheetMenuTheme)
            bottomSheetDialog.setContentView(R.layout.bottom_sheet_action_collection_view)
            val printCard = bottomSheetDialog.findViewById<MaterialCardView>(R.id.print_card)!!
            val shareCard = bottomSheetDialog.findViewById<MaterialCardView>(R.id.share_card)!!
            printCard.setOnClickListener(View.OnClickListener { view ->
                bottomSheetDialog.dismiss()
                // Printing receives signatureStr as it is at click time, so a signature drawn
                // after opening is included.
                printReceipt.initPrint(documentNo, customerDetail, dataStr, signatureStr)
            })
            shareCard.setOnClickListener(View.OnClickListener { view ->
                bottomSheetDialog.dismiss()
                shareReceipt()
            })
            val cancelButton = bottomSheetDialog.findViewById<Button>(R.id.cancel_button)!!
            cancelButton.setOnClickListener {
                bottomSheetDialog.dismiss()
            }
            bottomSheetDialog.show()
        })

        companyName = view.findViewById(R.id.company_name)
        registrationNo = view.findViewById(R.id.registration_no)
        customerName = view.findViewById(R.id.customer_name)
        docNo = view.findViewById(R.id.doc_no)
        docDate = view.findViewById(R.id.doc_date)
        docAmt = view.findViewById(R.id.doc_amt)
        paidAmt = view.findViewById(R.id.doc_paid_amount)
        collectorName = view.findViewById(R.id.collector_name)
        collectorSignature = view.findViewById(R.id.collector_signature)

        paymentRecyclerView = view.findViewById(R.id.payment_recycler_view)
        // Fresh lists are created here and handed to the adapters; setup later fills these exact
        // instances.
        paymentArrayList = ArrayList<PaymentList>()
        paymentAdapter = PaymentAdapter(paymentArrayList, context, this)
        val verticalLayoutManager1 = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        paymentRecyclerView.layoutManager = verticalLayoutManager1
        paymentRecyclerView.setItemAnimator(DefaultItemAnimator())
        paymentRecyclerView.adapter = paymentAdapter

        documentRecyclerView = view.findViewById(R.id.document_recycler_view)
        documentArrayList = ArrayList<DocumentList>()
        documentAdapter = DocumentAdapter(documentArrayList, context, this)
        val verticalLayoutManager2 = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        documentRecyclerView.layoutManager = verticalLayoutManager2
        documentRecyclerView.setItemAnimator(DefaultItemAnimator())
        documentRecyclerView.adapter = documentAdapter

        // Order matters: setup reads userFullname, the company strings and both lookup maps that
        // these two calls fill.
        retrieveProfile()
        retrieveGeneral()
        setup()

        return view
    }

    private fun shareReceipt() {
        // The snapshot covers the whole scroll content, not only the visible part.
        val bitmap = getBitmapFromView(contentView)
        val imageData = bitmap?.let { handlerPhotos.getBytesFromBitmap(it) }
        // The image is written only when no file for this document number exists yet, so a file
        // already saved under that name is shared unchanged and not redrawn.
        if (!handlerFiles.checkFileExist("RECEIPT", "${documentNo}.jpg")) {
            if(imageData != null) {
                handlerFiles.writeFileByteArray("RECEIPT", "${documentNo}.jpg", imageData)
            }
        }
        val file = handlerFiles.retrieveFile("RECEIPT", "${documentNo}.jpg")
        if (file != null) {
            // The file is exposed through a content URI from the app's FileProvider, whose
            // authority is the package name plus ".provider", so the receiving app can read it.
            val apkURI = FileProvider.getUriForFile(context, context.applicationContext.packageName + ".provider", file)

            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.putExtra(Intent.EXTRA_STREAM, apkURI)
            shareIntent.type = "image/jpg"
            startActivity(Intent.createChooser(shareIntent, "Share Via"))
        }
    }

    private fun retrieveProfile() {
        // Only the first user row is examined; if its IS_LOGIN is not "YES", the id, token and
        // full name stay empty and the collector name shows blank.
        var checkCursor: Cursor = handlerDatabase.getAllData("user")
        if (checkCursor.getCount() > 0) {
            if (checkCursor.moveToFirst()) {
                if (checkCursor.getString(checkCursor.getColumnIndexOrThrow("IS_LOGIN")) == "YES") {
                    userId = checkCursor.getString(checkCursor.getColumnIndexOrThrow("USERID"))
                    userSession = checkCursor.getString(checkCursor.getColumnIndexOrThrow("TOKEN"))
                    userFullname = checkCursor.getString(checkCursor.getColumnIndexOrThrow("FULLNAME"))
                }
            }
        }
        // Closed on every path, including an empty table.
        checkCursor.close()
    }

    private fun retrieveGeneral() {
        //GET COMPANY DETAIL
        val companyDetailStr = handlerFiles.readFile("GENERAL", "company_detail.json")
        // Parsing sits outside the try, so a malformed file throws out of onCreateView; only a
        // missing name or registration_no key inside a well-formed object is caught.
        val companyDetailObject = JSONObject(companyDetailStr)
        try {
            companyNameStr = companyDetailObject.getString("name")
            registrationNoStr = companyDetailObject.getString("registration_no")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        //GET PAYMENT MODE LIST
        val paymentModeStr = handlerFiles.readFile("GENERAL", "payment_mode.json")
        val paymentModeArray = JSONArray(paymentModeStr)
        // Each entry maps its code to its name; if a code repeats, the later entry wins.
        for (i in 0 until paymentModeArray.length()) {
            val templist: JSONObject = paymentModeArray.getJSONObject(i)
            val code: String = templist.getString("code")
            val name: String = templist.getString("name")
            paymentList.put(code, name)
        }

        //GET BANK LIST
        val bankStr = handlerFiles.readFile("GENERAL", "bank.json")
        val bankArray = JSONArray(bankStr)
        // Same code-to-name mapping as the payment modes, for banks.
        for (i in 0 until bankArray.length()) {
            val templist: JSONObject = bankArray.getJSONObject(i)
            val code: String = templist.getString("code")
            val name: String = templist.getString("name")
            bankList.put(code, name)
        }
    }

    private fun setup() {
        // Clearing first keeps rows from piling up if setup runs more than once.
        paymentArrayList.clear()
        documentArrayList.clear()

        companyName.text = companyNameStr
        registrationNo.text = registrationNoStr
        collectorName.text = userFullname
        // The stored string is turned back into a bitmap and loaded through Glide with hardware
        // bitmaps disallowed, so the image can still be drawn onto the software canvas in
        // getBitmapFromView.
        if (signatureStr != "") {
            val signatureBitmap = handlerPhotos.convertStringToBitmap(signatureStr)
            GlideApp.with(context)
                    .asBitmap()
                    .load(signatureBitmap)
                    .disallowHardwareConfig()
                    .error(R.drawable.no_image)
                    .centerInside()
                    .into(collectorSignature)
        }
        docNo.text = documentNo

        val dataObject = JSONObject(dataStr)
        // The customer GL code in the collection JSON picks which entry of customerDetail names
        // the customer.
        val mainGlCode = dataObject.getString("customer_gl_code")

        var customerNameStr = ""
        val customerJson = JSONArray(customerDetail)
        // Stops at the first entry whose code matches; if none matches, the customer name stays
        // empty.
        for (i in 0 until customerJson.length()) {
            val tempCust = customerJson.getJSONObject(i)
            if (tempCust.getString("code") == mainGlCode) {
                customerNameStr = tempCust.getString("name")
                break
            }
        }

        val documentDate = dataObject.getString("document_date")
        val paymentAmount = dataObject.getString("payment_amount")

        var toPayAmount = 0.0F
        val paymentMode = dataObject.getJSONArray("payment_mode")
        for (i in 0 until paymentMode.length()) {
            val tempMode = paymentMode.getJSONObject(i)
            // An empty bank field is kept empty, which makes the adapter hide the bank line; any
            // other value is a code replaced by its name from bankList.
            var bk = tempMode.getString("bank")
            if(bk != "") {
                bk = bankList[tempMode.getString("bank")].toString()
            }
            val pm = paymentList[tempMode.getString("mode")].toString()
            val cq = tempMode.getString("cheque_no")
            val cqd = tempMode.getString("cheque_date")
            val rm = tempMode.getString("reference_no")
            val am = tempMode.getString("amount")
            paymentArrayList.add(PaymentList(pm, bk, cq, cqd, rm, am))
        }

        // Each ledger line adds to the total and one signed row. Debit lines add to_pay and credit
        // lines subtract it, for example debit "100" with to_pay "80" gives +80, and debit "0",
        // credit "30" with to_pay "30" gives -30, so the total shows 50.00 and the rows read "80"
        // and "-30". A line with both debit and credit at zero gets a row with no sign and does
        // not change the total.
        val ledgerSelection = dataObject.getJSONArray("ledger_selection")
        for (i in 0 until ledgerSelection.length()) {
            val templedger = ledgerSelection.getJSONObject(i)

            var md = ""
            val dr = templedger.getString("debit")
            // Debit and credit are parsed as floats, so a non-numeric value throws
            // NumberFormatException.
            if(dr.toFloat() > 0) {
                md = ""
                toPayAmount += templedger.getString("to_pay").toFloat()
            }else {
                val cr = templedger.getString("credit")
                if(cr.toFloat() > 0) {
                    md = "-"
                    toPayAmount -= templedger.getString("to_pay").toFloat()
                }
            }

            val dn = templedger.getString("document_no")
            val ta = md+templedger.getString("to_pay")
            documentArrayList.add(DocumentList(dn, ta))
        }

        docDate.text = documentDate
        // The total is rebuilt from the ledger lines, while paidAmt shows payment_amount exactly
        // as stored.
        docAmt.text = String.format("%.2f", toPayAmount)
        paidAmt.text = paymentAmount
        customerName.text = customerNameStr

        // Both adapters see the refilled lists only after these notifications.
        paymentAdapter.notifyDataSetChanged()
        documentAdapter.notifyDataSetChanged()
    }

    /**
     * Lets the user draw a signature that then replaces signatureStr and the image on the receipt,
     * for printing or sharing afterwards.
     */
    private fun signatureDialog() {
        var dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
        var inflater = layoutInflater
        var view = inflater.inflate(R.layout.dialog_signature, null)
        dialogBuilder.setView(view)

        val signatureClearButton = view.findViewById<Button>(R.id.signature_clear_button)
        val signature = view.findViewById<SignaturePad>(R.id.signature)
        // Clearing only wipes the pad; signatureStr stays as it was until confirm succeeds.
        signatureClearButton.setOnClickListener(View.OnClickListener { view ->
            signature.clear()
        })

        var confirmBtn = view.findViewById<Button>(R.id.button_confirm)

        var dialog = dialogBuilder.create()
        dialog.show()
        // The listener is attached after show, and this dialog closes only when the pad holds a
        // stroke; otherwise a toast asks the user to sign first.
        confirmBtn.setOnClickListener {
            if(!signature.isEmpty) {
                // Kept in the same string form as a signature passed to newInstance, so printing
                // handles both alike.
                signatureStr = handlerPhotos.convertBitmapToString(signature.getSignatureBitmap()).toString()
                val signatureBitmap = handlerPhotos.convertStringToBitmap(signatureStr)
                GlideApp.with(context)
                        .asBitmap()
                        .load(signatureBitmap)
                        .disallowHardwareConfig()
                        .error(R.drawable.no_image)
                        .centerInside()
                        .into(collectorSignature)

                dialog.dismiss()
            }else{
                Toast.makeText(context,"Please sign-off before proceed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Sized from the scroll view's single child, so the bitmap holds the whole laid-out content
     * height; for example, 1080 by 3000 pixels gives a 1080 by 3000 bitmap.
     */
    private fun getBitmapFromView(view: NestedScrollView): Bitmap? {
        val totalHeight: Int = view.getChildAt(0).getHeight()
        val totalWidth: Int = view.getChildAt(0).getWidth()
        val returnedBitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(returnedBitmap)
        val bgDrawable = view.background
        // Filling with the background, or white when there is none, keeps areas that the views
        // leave transparent from turning dark in the JPEG.
        if (bgDrawable != null) bgDrawable.draw(canvas) else canvas.drawColor(Color.WHITE)
        view.draw(canvas)
        return returnedBitmap
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = BottomSheetDialog(requireContext(), theme)
        // With cancel disabled, back presses and outside touches do not close the sheet; the close
        // button is the only way out.
        dialog.setCancelable(false)

        // Runs once the sheet is on screen; by then onCreateView has set context, which the
        // signature prompt below uses.
        dialog.setOnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog
            // Looks up the standard Material container view that holds the sheet content, so its
            // height and behaviour can be changed.
            val bottomSheet = bottomSheetDialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                val behaviour = BottomSheetBehavior.from(bottomSheet)
                // Full height plus the expanded state shows the whole sheet at once instead of a
                // peeking part.
                setupFullHeight(bottomSheet)
                behaviour.state = BottomSheetBehavior.STATE_EXPANDED

                val behavior = BottomSheetBehavior.from(bottomSheet)
                // Disabling dragging stops a swipe down from hiding the sheet, matching the
                // non-cancelable dialog.
                behavior.isDraggable = false
            }

            // Asks only when no signature was passed in; choosing Proceed opens the signature pad,
            // and Cancel leaves the receipt unsigned.
            if(signatureStr == ""){
                var dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
                dialogBuilder.setTitle("Warning")
                dialogBuilder.setMessage("Do you wish to sign signature on receipt for printing/sharing?")
                dialogBuilder.setPositiveButton("Proceed", DialogInterface.OnClickListener { dialog, which ->
                    signatureDialog()
                    dialog.dismiss()
                })
                dialogBuilder.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                })
                var dialog = dialogBuilder.create()
                dialog.show()
            }
        }

        return dialog
    }

    /**
     * Sets the sheet container's height to MATCH_PARENT so it can fill the screen when expanded.
     */
    private fun setupFullHeight(bottomSheet: View) {
        val layoutParams = bottomSheet.layoutParams
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        bottomSheet.layoutParams = layoutParams
    }

    /**
     * Renders one card per payment line. Bank, cheque and reference lines are shown only when
     * their text is non-empty, so a cash line with all three empty shows just its type and amount.
     */
    private class PaymentAdapter(private val list: List<PaymentList>, private val context: Context, private val fragment: Fragment) : RecyclerView.Adapter<PaymentAdapter.MyViewHolder>() {
        /**
         * The same list object the fragment fills in setup, not a copy, so changes appear after
         * notifyDataSetChanged.
         */
        private var dataSet: List<PaymentList> = list

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.paymentType?.text = dataSet[position].type
            holder.amount?.text = dataSet[position].amount

            if(dataSet[position].bank.length > 0) {
                holder.bankName?.text = "Bank: ${dataSet[position].bank}"
                holder.bankName?.visibility = View.VISIBLE
            }else{
                holder.bankName?.visibility = View.GONE
            }

            if(dataSet[position].cheque.length > 0) {
                // The cheque date is shown in brackets after the number, for example "Cheque:
                // 123(2020-01-01)" from the stored strings as they are.
                holder.chequeDetail?.text = "Cheque: ${dataSet[position].cheque}(${dataSet[position].chequeDate})"
                holder.chequeDetail?.visibility = View.VISIBLE
            }else{
                holder.chequeDetail?.visibility = View.GONE
            }

            if(dataSet[position].reference.length > 0) {
                holder.referenceNo?.text = "Ref: ${dataSet[position].reference}"
                holder.referenceNo?.visibility = View.VISIBLE
            }else{
                holder.referenceNo?.visibility = View.GONE
            }
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        /**
         * Each view is looked up once per holder; the fields are nullable, and the adapter writes
         * through safe calls, so a missing id is skipped rather than crashing.
         */
        class MyViewHolder internal constructor(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.view_collection_view_payment, parent, false)) {
            var itemCard: MaterialCardView? = null
            var paymentType: TextView? = null
            var bankName: TextView? = null
            var chequeDetail: TextView? = null
            var referenceNo: TextView? = null
            var amount: TextView? = null

            init {
                itemCard = itemView.findViewById(R.id.item_card)
                paymentType = itemView.findViewById(R.id.payment_type)
                bankName = itemView.findViewById(R.id.bank_name)
                chequeDetail = itemView.findViewById(R.id.cheque_detail)
                referenceNo = itemView.findViewById(R.id.reference_no)
                amount = itemView.findViewById(R.id.amount)
            }
        }
    }

    /**
     * One payment line as shown: the mode and bank are display names already swapped from their
     * codes, and the rest are the raw strings from the collection JSON.
     */
    class PaymentList(var type: String, var bank: String, var cheque: String, var chequeDate: String, var reference: String, var amount: String)

    /**
     * Renders one card per ledger document with its number and signed to-pay amount.
     */
    private class DocumentAdapter(private val list: List<DocumentList>, private val context: Context, private val fragment: Fragment) : RecyclerView.Adapter<DocumentAdapter.MyViewHolder>() {
        private var dataSet: List<DocumentList> = list

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.documentNo?.text = dataSet[position].documentNo
            holder.amount?.text = dataSet[position].amount
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        class MyViewHolder internal constructor(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.view_collection_view_document, parent, false)) {
            var itemCard: MaterialCardView? = null
            var documentNo: TextView? = null
            var amount: TextView? = null

            init {
                itemCard = itemView.findViewById(R.id.item_card)
                documentNo = itemView.findViewById(R.id.document_no)
                amount = itemView.findViewById(R.id.amount)
            }
        }
    }

    /**
     * One ledger row; amount carries a leading "-" for credit lines, as built in setup.
     */
    class DocumentList(var documentNo: String, var amount: String)
}
