/*
 * Shows a full-screen dialog that lists a customer group's open ledger documents for a chosen
 * year, lets the user pick documents, and takes that selection through payment, upload and
 * signature. onCreateView reads the customer JSON given to newInstance, fills the year picker and
 * calls retrievePaymentAsync. That method posts to the server on the IO dispatcher and refills
 * itemArrayList on the main thread. Taps in ItemAdapter add entries to selectedItemArrayList or
 * remove them, and SelectedItemAdapter works on that same list. Done opens
 * BottomFragmentCollection; the sendResultValue overloads, steered by bottomType, then lead on to
 * BottomFragmentPayment, uploadPaymentAsync, signatureDialog and BottomFragmentCollectionView, and
 * dismiss on a FINAL result.
 */
package com.priretor.collectionapp

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.priretor.collectionapp.classes.HandlerApi
import com.priretor.collectionapp.classes.HandlerDatabase
import com.priretor.collectionapp.classes.HandlerFiles
import com.priretor.collectionapp.classes.HandlerLocation
import com.priretor.collectionapp.classes.HandlerPhoto
import com.priretor.collectionapp.classes.HandlerUtilities
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.MaterialAutoCompleteTextView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import se.warting.signatureview.views.SignaturePad

/**
 * Acts as its own PResultCallback, so each bottom sheet it opens reports back through the
 * sendResultValue overloads below. bottomType records which sheet was opened last, so one HashMap
 * callback can serve two different sheets.
 */
class DialogFragmentCollectionList : DialogFragment(), PResultCallback {

    /**
     * Helpers built in onCreateView from the captured context and activity; nothing may use them
     * before the view has been created.
     */
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerFiles: HandlerFiles
    private lateinit var handlerLocation: HandlerLocation
    private lateinit var handlerPhotos: HandlerPhoto
    /**
     * Always this fragment; handed to each bottom sheet so its answers come back here.
     */
    private lateinit var myResultCallback: PResultCallback

    private lateinit var headerRecyclerView: RecyclerView
    private lateinit var itemAdapter: ItemAdapter
    /**
     * Rows of the main list. ItemAdapter keeps this very instance, so after the adapter is built
     * the list is cleared and refilled in place and never replaced.
     */
    private var itemArrayList: MutableList<ItemArrayList> = mutableListOf()
    /**
     * Captured once in onCreateView and used later by the adapters and inside the coroutine
     * blocks.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity
    private lateinit var coverFrame: FrameLayout
    private lateinit var year: MaterialAutoCompleteTextView
    /**
     * Session values copied from the local user table by retrieveProfile; when no logged-in row
     * exists they stay empty and are sent empty in each request.
     */
    private var userId = ""
    private var userSession = ""
    private var companyStr = ""
    private var selectedYear = ""

    /**
     * Customer code given to newInstance; it picks the name shown in the header and is sent as
     * customer_gl_code in the upload.
     */
    private var mainCode = ""
    /**
     * JSON array text of customer objects, each read for its code, and for its name when it is the
     * main one. It is parsed afresh wherever it is needed.
     */
    private var customerListStr = ""

    private lateinit var progressIndicator: LinearProgressIndicator
    private lateinit var dialogFrame: FrameLayout
    private lateinit var closeButton: ImageButton
    private lateinit var doneButton: MaterialButton
    private lateinit var infoButton: ImageButton
    private lateinit var customerName: TextView
    private lateinit var customerCode: TextView
    private lateinit var multipleCustomerCard: MaterialCardView
    private lateinit var multipleCustomer: TextView
    private lateinit var totalSelectedItem: TextView
    private lateinit var selectedItemCard: MaterialCardView
    /**
     * Holds the info panel while it is shown, so the panel's dismiss button can close it.
     */
    private var snackbar: Snackbar? = null

    /**
     * Documents picked by the user, kept sorted by their date text. ItemAdapter edits this list
     * through the fragment reference and SelectedItemAdapter removes from it directly, since both
     * work on this same instance. Entries are matched by year plus id.
     */
    private val selectedItemArrayList: MutableList<ItemArrayList> = mutableListOf()
    private lateinit var selectedItemAdapter: SelectedItemAdapter

    /**
     * Amounts as text, taken from the bottom sheets' answers; totalPaymentStr goes back to 0.00
     * whenever a sheet is backed out of.
     */
    private var totalAmountStr = "0.00"
    private var totalPaymentStr = "0.00"
    /**
     * JSON array text from the payment sheet. It must be set before uploadPaymentAsync runs,
     * because that method parses it outside any try block.
     */
    private var paymentModeStr = ""
    /**
     * Device identifier, sent as device_id with each upload.
     */
    private var androidID = ""
    /**
     * Tag of the last bottom sheet shown: COLLECTION_FRAGMENT, PAYMENT_FRAGMENT or
     * COLLECTION_VIEW. The callbacks compare against it to tell which sheet answered.
     */
    private var bottomType = ""

    /**
     * The payment_data JSON built for the upload. It is kept together with the returned documentNo
     * and the signature text to pass to BottomFragmentCollectionView.
     */
    private var dataStr = ""
    private var documentNo = ""
    private var signatureStr = ""

    companion object {
        /**
         * Sets plain fields rather than fragment arguments, so these values live only as long as
         * this instance.
         */
        fun newInstance(mainCode: String, customerListStr: String): DialogFragmentCollectionList {
            val f = DialogFragmentCollectionList()
            f.mainCode = mainCode
            f.customerListStr = customerListStr
            return f
        }
    }

    /**
     * Builds the whole screen: creates the helpers, wires the buttons, fills the header and year
     * picker and sets up the main list, then loads the session and fetches the list.
     * retrieveProfile must run before retrievePaymentAsync, because the request reads userId,
     * userSession and companyStr.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Rebuilt after rotation or process restore, it has lost what newInstance gave it, so it
        // closes rather than work on empty values.
        if (savedInstanceState != null) {
            dismiss()
            return null
        }
        val view: View = inflater.inflate(R.layout.dialog_fragment_customer_collection_list, null)
        view.setBackgroundColor(resources.getColor(R.color.white))

        context = this.requireContext()
        activity = this.requireActivity()
        // Read once here and reused as device_id when the payment is uploaded.
        androidID = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

        myResultCallback = this
        handlerUtilities = HandlerUtilities(context, activity)
        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerFiles = HandlerFiles(context, activity)
        handlerLocation = HandlerLocation(context, activity)
        handlerPhotos = HandlerPhoto(context, activity)

        // Requests the last known location up front; uploadPaymentAsync later reads the position
        // through getCurrentLocation.
        handlerLocation.getLastLocation()

        closeButton = view.findViewById(R.id.button_close)
        closeButton.setOnClickListener {
            dismiss()
        }

        doneButton = view.findViewById(R.id.done_button)
        // The collection sheet opens only when at least one document is selected. It receives the
        // customers and the selection as JSON text, and bottomType is set so that its answer
        // reaches the COLLECTION_FRAGMENT branch of sendResultValue.
        doneButton.setOnClickListener {
            if (selectedItemArrayList.size > 0) {
                val selectedItemStr = generateSelectedItem()
                // Sorts the selection as a side effect before the sheet sees it.
                val dataBottomFragment = BottomFragmentCollection.newInstance(myResultCallback, customerListStr, selectedItemStr)
                dataBottomFragment.show(childFragmentManager, "COLLECTION_FRAGMENT")
                bottomType = "COLLECTION_FRAGMENT"
            } else {
                Toast.makeText(context, "Please select at least 1 document before proceed", Toast.LENGTH_SHORT).show()
            }

        }

        dialogFrame = view.findViewById(R.id.dialog_frame)
        coverFrame = view.findViewById(R.id.cover_frame)

        infoButton = view.findViewById(R.id.button_info)
        // Shows the cover frame and an indefinite snackbar at the top, carrying one chip per
        // customer code. Only the panel's own dismiss button hides both of them again.
        infoButton.setOnClickListener {
            coverFrame.visibility = View.VISIBLE

            snackbar = Snackbar.make(dialogFrame, "", Snackbar.LENGTH_INDEFINITE)
            val customView = layoutInflater.inflate(R.layout.view_selected_customer_info, null)

            val customerChipGroup = customView.findViewById<ChipGroup>(R.id.customer_group)
            // Each customer object must have a code string, otherwise getString throws
            // JSONException, which nothing here catches.
            val customerJson = JSONArray(customerListStr)
            for (i in 0 until customerJson.length()) {
                val customerObject = customerJson.getJSONObject(i)

                val customerChip = Chip(context)
                customerChip.textSize = 12f
                customerChip.setTextColor(resources.getColor(R.color.primary))
                customerChip.setTypeface(customerChip.typeface, Typeface.BOLD)
                customerChip.text = customerObject.getString("code")
                customerChipGroup.addView(customerChip)
            }

            val dismissButton = customView.findViewById<Button>(R.id.dismiss_button)

            // Get the Snackbar's layout view and show the custom view at the top
            val layout = snackbar!!.view as FrameLayout
            val params = layout.layoutParams as FrameLayout.LayoutParams
            // Moves the bar from its default bottom position to the top of its parent, with no
            // padding and a transparent background so only the custom view shows.
            params.gravity = Gravity.TOP
            layout.layoutParams = params
            layout.setPadding(0, 0, 0, 0)
            layout.setBackgroundColor(Color.TRANSPARENT)
            layout.addView(customView, 0)
            // Fade is used instead of the default slide, which would come from the wrong edge once
            // the bar sits at the top.
            snackbar!!.animationMode = BaseTransientBottomBar.ANIMATION_MODE_FADE
            snackbar!!.show()

            // Bound after show; this is the only path that hides the cover frame again.
            dismissButton.setOnClickListener {
                coverFrame.visibility = View.GONE
                snackbar!!.dismiss()
            }

        }

        progressIndicator = view.findViewById(R.id.progress_indicator)

        customerName = view.findViewById(R.id.customer_name)
        customerCode = view.findViewById(R.id.customer_code)
        multipleCustomerCard = view.findViewById(R.id.multiple_customer_card)
        multipleCustomer = view.findViewById(R.id.multiple_customer)
        // Shows the name and code of the first entry whose code equals mainCode. If no entry
        // matches, the header keeps its layout text.
        val tempJson = JSONArray(customerListStr)
        for (i in 0 until tempJson.length()) {
            val tempObject = tempJson.getJSONObject(i)

            if (tempObject.getString("code") == mainCode) {
                customerName.text = tempObject.getString("name")
                customerCode.text = tempObject.getString("code")

                break
            }
        }


        // Counts the customers besides the first one: with 3 entries the card reads + 2 customers,
        // and with one entry the card is hidden.
        if (tempJson.length() > 1) {
            multipleCustomer.text = "+ " + (tempJson.length() - 1) + " customers"
            multipleCustomerCard.visibility = View.VISIBLE
        } else {
            multipleCustomerCard.visibility = View.GONE
        }

        // company_detail.json must exist and contain gl_start_year, otherwise JSONObject or
        // getString throws and the view is never created.
        val companyDetailStr = handlerFiles.readFile("GENERAL", "company_detail.json")
        val companyDetailObject = JSONObject(companyDetailStr)

        year = view.findViewById(R.id.year)

        val calendar = Calendar.getInstance()
        val currentYear = calendar.get(Calendar.YEAR)

        var startingYear: Int
        // An empty gl_start_year falls back to the starting_year string resource. Either value
        // must parse as an integer.
        if (companyDetailObject.getString("gl_start_year") != "") {
            startingYear = companyDetailObject.getString("gl_start_year").toInt()
        } else {
            startingYear = resources.getString(R.string.starting_year).toInt()
        }

        // Formatted with the default locale, then matched as text against the picker entries
        // below.
        val sdf = SimpleDateFormat("yyyy")
        val cYear = sdf.format(Date())

        // History comes first at index 0, followed by each year from the start year S through the
        // current year C, so S = C - 2 gives History, S, S+1, C.
        val yearArray = arrayListOf<String>()
        yearArray.add("History")
        val endingYear = currentYear

        var sYear = -1
        // A start year later than the current year adds nothing, leaving History as the only
        // entry.
        if (startingYear <= endingYear) {
            for (i in startingYear..endingYear) {
                yearArray.add(i.toString())
            }
        }

        // Finds the index of the current year's text. With History at index 0, a match lands at C
        // - S + 1, and sYear stays -1 when there is no match.
        for (i in 0 until yearArray.size) {
            if (yearArray[i] == cYear) {
                sYear = i
            }
        }

        val yearAdapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, yearArray)
        year.setAdapter(yearAdapter)

        // Falls back to History when the current year is not listed. Passing false to setText
        // stops the view from filtering its suggestions and opening the dropdown.
        if (sYear != -1) {
            year.setText(year.adapter.getItem(sYear).toString(), false)
        } else {
            year.setText(year.adapter.getItem(0).toString(), false)
        }

        // Each pick reloads the list; retrievePaymentAsync reads the picker's text itself.
        year.setOnItemClickListener { _, _, _, _ ->
            retrievePaymentAsync()
        }

        totalSelectedItem = view.findViewById(R.id.total_selected_item)

        selectedItemCard = view.findViewById(R.id.selected_item_card)
        // Opens the dialog of picked documents, where entries can also be removed.
        selectedItemCard.setOnClickListener {
            openSelectedItemDialog()
        }

        headerRecyclerView = view.findViewById(R.id.recycle_view)

        // A fresh list is assigned before the adapter is built; from here on it is only changed in
        // place, because the adapter holds this instance.
        itemArrayList = mutableListOf()

        itemAdapter = ItemAdapter(itemArrayList, context, this)

        val verticalLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        headerRecyclerView.layoutManager = verticalLayoutManager
        headerRecyclerView.itemAnimator = DefaultItemAnimator()
        headerRecyclerView.adapter = itemAdapter

        retrieveProfile()
        retrievePaymentAsync()

        return view
    }

    /**
     * Reads the first row of the user table and copies the session fields only when IS_LOGIN is
     * YES. Otherwise the fields keep their earlier values, which are empty on first use. The
     * cursor is closed after the check.
     */
    private fun retrieveProfile() {
        val checkCursor = handlerDatabase.getAllData("user")
        if (checkCursor.count > 0) {
            checkCursor.moveToFirst()
            if (checkCursor.getString(checkCursor.getColumnIndexOrThrow("IS_LOGIN")) == "YES") {
                userId = checkCursor.getString(checkCursor.getColumnIndexOrThrow("USERID"))
                userSession = checkCursor.getString(checkCursor.getColumnIndexOrThrow("TOKEN"))
                companyStr = checkCursor.getString(checkCursor.getColumnIndexOrThrow("COMPANY"))
            }
        }
        checkCursor.close()
    }

    /**
     * Builds a new SelectedItemAdapter on the shared selectedItemArrayList each time it opens, so
     * removals made in it change the selection directly. The close button dismisses only this
     * dialog.
     */
    private fun openSelectedItemDialog() {
        val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_item_selected, null)
        dialogBuilder.setView(view)

        val itemRecyclerView = view.findViewById<RecyclerView>(R.id.item_recycler_view)
        selectedItemAdapter = SelectedItemAdapter(selectedItemArrayList, context, this)
        val verticalLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        itemRecyclerView.layoutManager = verticalLayoutManager
        itemRecyclerView.itemAnimator = DefaultItemAnimator()
        itemRecyclerView.adapter = selectedItemAdapter

        val closeBtn = view.findViewById<Button>(R.id.button_close)

        val dialog = dialogBuilder.create()
        dialog.show()

        closeBtn.setOnClickListener {
            dialog.dismiss()
        }
    }

    /**
     * Sorts the selection by its date text, then writes each entry as a JSON object with camelCase
     * keys. sendResultValue reads these same keys back, so the names must match on both sides.
     * Order follows string comparison of date, not parsed dates.
     */
    private fun generateSelectedItem(): String {
        if (selectedItemArrayList.size > 1) {
            selectedItemArrayList.sortBy { it.date }
        }

        val tempArray = JSONArray()
        for (i in 0 until selectedItemArrayList.size) {
            val tempObject = JSONObject()

            tempObject.put("type", selectedItemArrayList[i].type)
            tempObject.put("year", selectedItemArrayList[i].year)
            tempObject.put("id", selectedItemArrayList[i].id)
            tempObject.put("glCode", selectedItemArrayList[i].glCode)
            tempObject.put("date", selectedItemArrayList[i].date)
            tempObject.put("documentNo", selectedItemArrayList[i].documentNo)
            tempObject.put("referenceNo", selectedItemArrayList[i].referenceNo)
            tempObject.put("description", selectedItemArrayList[i].description)
            tempObject.put("debit", selectedItemArrayList[i].debit)
            tempObject.put("credit", selectedItemArrayList[i].credit)
            tempObject.put("cleared", selectedItemArrayList[i].cleared)
            tempObject.put("toPay", selectedItemArrayList[i].toPay)
            tempObject.put("discPerc", selectedItemArrayList[i].discPerc)
            tempObject.put("discAmount", selectedItemArrayList[i].discAmount)
            // The key addHoc carries isAddHoc, which is YES or NO.
            tempObject.put("addHoc", selectedItemArrayList[i].isAddHoc)

            tempArray.put(tempObject)
        }

        return tempArray.toString()
    }

    /**
     * Clears the list, then posts the company, session, year and customer codes to
     * list_payment_item.php. A YES session fills the list from payment_item_list. Any other
     * session status wipes the stored login, shows the server message and restarts at
     * ActivitySplash. After a JSON or number error the progress bar is still hidden at the end.
     */
    private fun retrievePaymentAsync() {
        progressIndicator.visibility = View.VISIBLE
        itemArrayList.clear()
        itemAdapter.notifyDataSetChanged()

        val urlStr =
            resources.getString(R.string.api_url_main) + resources.getString(R.string.api_url_version) +
                    resources.getString(R.string.api_url_collection) + "list_payment_item.php"
        val postData = JSONObject()
        postData.put("company", companyStr)
        postData.put("user_id", userId)
        postData.put("session_token", userSession)
        // The picker text is lowercased, so the first entry is sent as history and years are sent
        // unchanged.
        postData.put("year", year.text.toString().lowercase(Locale.ROOT))

        val tempArray = JSONArray()
        val customerArray = JSONArray(customerListStr)
        for (i in 0 until customerArray.length()) {
            val customerObject = customerArray.getJSONObject(i)
            // Only the codes are sent, as a JSON array of strings.
            tempArray.put(customerObject.getString("code"))
        }

        postData.put("customer_list", tempArray)
        Log.w("JSON", postData.toString())

        // The network call runs on the IO dispatcher and the UI changes are posted back with
        // runOnUiThread. The job belongs to the fragment's lifecycleScope, so it is cancelled when
        // the fragment is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            val result = handlerApi.httpPostJson(urlStr, postData)
            // Index 1 of the result is read as the response body. If it does not parse, the
            // exception is only printed and the list stays empty.
            val contentStr = result[1]
            // Filled here off the main thread, and handed to the adapter's list on the main thread.
            val rows = ArrayList<ItemArrayList>()
            try {
                val contentObject = JSONObject(contentStr)
                val sessionJson = contentObject.getJSONObject("session")
                if (sessionJson.getString("status") == "YES") {
                    val paymentList = contentObject.getJSONArray("payment_item_list")

                    for (i in 0 until paymentList.length()) {
                        val paymentObject = paymentList.getJSONObject(i)
                        // Amounts arrive as strings and pass through toFloat. A single bad number
                        // raises NumberFormatException, caught below, and the whole batch is
                        // dropped. Server rows start with both discounts at 0 and isAddHoc set to
                        // NO.
                        rows.add(
                            ItemArrayList(
                                paymentObject.getString("type"),
                                paymentObject.getString("year"),
                                paymentObject.getString("id"),
                                paymentObject.getString("gl_code"),
                                paymentObject.getString("date"),
                                paymentObject.getString("document_no"),
                                paymentObject.getString("reference_no"),
                                paymentObject.getString("description"),
                                paymentObject.getString("debit").toFloat(),
                                paymentObject.getString("credit").toFloat(),
                                paymentObject.getString("cleared").toFloat(),
                                paymentObject.getString("to_pay").toFloat(),
                                0f,
                                0f,
                                "NO"
                            )
                        )
                    }

                    // The rows are handed over in one step on the main thread, so the adapter
                    // never sees a half-filled list.
                    activity.runOnUiThread {
                        // Cleared again here, so an answer for an earlier year cannot mix in.
                        itemArrayList.clear()
                        itemArrayList.addAll(rows)
                        itemAdapter.notifyDataSetChanged()
                    }
                } else {
                    // Blanks every stored user field and sets IS_LOGIN to NO, so retrieveProfile
                    // finds no session next time.
                    val contentValues = ContentValues()
                    contentValues.put("USERID", "")
                    contentValues.put("USERNAME", "")
                    contentValues.put("FULLNAME", "")
                    contentValues.put("EMAIL", "")
                    contentValues.put("CONTACT", "")
                    contentValues.put("COMPANY", "")
                    contentValues.put("BRANCH", "")
                    contentValues.put("WAREHOUSE", "")
                    contentValues.put("ZONE", "")
                    contentValues.put("IMAGE", "")
                    contentValues.put("TOKEN", "")
                    contentValues.put("FIREBASE", "")
                    contentValues.put("IS_LOGIN", "NO")
                    handlerDatabase.updateData(contentValues, "user")

                    // The message is read inside the UI block from the session object parsed
                    // above.
                    activity.runOnUiThread {
                        Toast.makeText(
                            context,
                            sessionJson.getString("message"),
                            Toast.LENGTH_SHORT
                        ).show()

                        // wait for 1 second before go to next page
                        Handler(Looper.getMainLooper()).postDelayed({
                            // Starts a new ActivitySplash and finishes the host activity, which
                            // also takes this dialog away.
                            val intent = Intent(context, ActivitySplash::class.java)
                            startActivity(intent)
                            activity.finish()
                        }, 1000)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()

            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
            // Runs after the try block on every path that reaches it, whether parsing succeeded or
            // failed.
            activity.runOnUiThread {
                progressIndicator.visibility = View.GONE
            }
        }
    }

    /**
     * Shows a non-cancelable progress dialog, clears the main list, and posts one upload_data
     * object with today's date, the position and payment_data to upload_collection_payment.php.
     * When both the session and payment_status are YES, it stores the returned document_no and
     * opens signatureDialog. A failed payment shows the server's message, and an invalid session
     * clears the stored login as in retrievePaymentAsync.
     */
    private fun uploadPaymentAsync() {
        val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_progress, null)
        dialogBuilder.setView(view)
        dialogBuilder.setCancelable(false)

        val dialog = dialogBuilder.create()
        // The dialog cannot be cancelled by the user; it closes only from the code below.
        dialog.show()

        progressIndicator.visibility = View.VISIBLE
        itemArrayList.clear()
        itemAdapter.notifyDataSetChanged()

        val urlStr =
            resources.getString(R.string.api_url_main) + resources.getString(R.string.api_url_version) +
                    resources.getString(R.string.api_url_collection) + "upload_collection_payment.php"
        val postData = JSONObject()
        postData.put("company", companyStr)
        postData.put("user_id", userId)
        postData.put("session_token", userSession)
        postData.put("device_id", androidID)

        // document_date uses the device clock and default time zone, in yyyy-MM-dd form.
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        // get current location
        val currentLocation = handlerLocation.getCurrentLocation()
        // The location text is split on commas and its first two parts become latitude and
        // longitude, so it needs at least one comma or the indexing below throws.
        val currentLocationArr = currentLocation.split(",").toTypedArray()

        // Outer upload object: the date and position sit here, and the payment itself is nested
        // under payment_data.
        val tempObject = JSONObject()
        tempObject.put("document_date", sdf.format(Date()))
        tempObject.put("latitude", currentLocationArr[0])
        tempObject.put("longitude", currentLocationArr[1])

        val paymentObject = JSONObject()
        val tempCustomerArr = JSONArray()
        val customerJson = JSONArray(customerListStr)
        for (i in 0 until customerJson.length()) {
            val customerObject = customerJson.getJSONObject(i)
            tempCustomerArr.put(customerObject.getString("code"))
        }

        paymentObject.put("customer_selection", tempCustomerArr)

        // One ledger entry per picked document, in the selection's current order.
        val tempLedgerArr = JSONArray()
        for (i in 0 until selectedItemArrayList.size) {
            val tempLedgerObject = JSONObject()

            tempLedgerObject.put("year", selectedItemArrayList[i].year)

            // Entries marked as add hoc are sent with an empty id; only an isAddHoc of NO keeps
            // the ledger id.
            val tId = if (selectedItemArrayList[i].isAddHoc == "NO" ) {
                selectedItemArrayList[i].id
            } else {
                ""
            }
            tempLedgerObject.put("id", tId)
            tempLedgerObject.put("gl_code", selectedItemArrayList[i].glCode)
            tempLedgerObject.put("date", selectedItemArrayList[i].date)
            // Text fields are trimmed before sending, while year, gl_code and date go as stored.
            tempLedgerObject.put("document_no", selectedItemArrayList[i].documentNo.trim())
            tempLedgerObject.put("description", selectedItemArrayList[i].description.trim())
            tempLedgerObject.put("reference_no", selectedItemArrayList[i].referenceNo.trim())

            // Amounts are sent as text with two decimals and a point whatever the locale, for
            // example 12.5 becomes "12.50".
            tempLedgerObject.put("debit", String.format(Locale.ROOT, "%.2f", selectedItemArrayList[i].debit))
            tempLedgerObject.put("credit", String.format(Locale.ROOT, "%.2f", selectedItemArrayList[i].credit))
            tempLedgerObject.put("to_pay", String.format(Locale.ROOT, "%.2f", selectedItemArrayList[i].toPay))
            tempLedgerObject.put("is_addhoc", selectedItemArrayList[i].isAddHoc)

            tempLedgerArr.put(tempLedgerObject)
        }

        paymentObject.put("ledger_selection", tempLedgerArr)

        paymentObject.put("customer_gl_code", mainCode)
        paymentObject.put("document_date", sdf.format(Date()))
        // The amount comes from the payment sheet's answer, not from the selected documents'
        // to_pay values.
        paymentObject.put("payment_amount", totalPaymentStr)

        // Parsed here outside the try block, so paymentModeStr must already hold JSON array text.
        val paymentModeJson = JSONArray(paymentModeStr)
        paymentObject.put("payment_mode", paymentModeJson)

        tempObject.put("payment_data", paymentObject)
        // Kept as text for the summary sheet shown after signing. It holds payment_data only,
        // without the position or the outer date.
        dataStr = paymentObject.toString()

        postData.put("upload_data", tempObject)

        Log.w("JSON", postData.toString())

        lifecycleScope.launch(Dispatchers.IO) {
            val result = handlerApi.httpPostJson(urlStr, postData)
            val contentStr = result[1]
            try {
                val contentObject = JSONObject(contentStr)
                val sessionJson = contentObject.getJSONObject("session")
                if (sessionJson.getString("status") == "YES") {
                    // This shadows the outer paymentObject; from here on the name refers to the
                    // server's payment_status object.
                    val paymentObject = contentObject.getJSONObject("payment_status")
                    if (paymentObject.getString("status") == "YES") {
                        activity.runOnUiThread {
                            dialog.dismiss()

                            // Set before signatureDialog opens, since that dialog passes
                            // documentNo on to the summary sheet.
                            documentNo = paymentObject.getString("document_no")
                            Toast.makeText(
                                context,
                                "Collection Payment Completed",
                                Toast.LENGTH_SHORT
                            ).show()

                            signatureDialog()
                        }
                    } else {
                        // The progress dialog stays up until the final UI block below, which
                        // dismisses it.
                        activity.runOnUiThread {
                            Toast.makeText(
                                context,
                                paymentObject.getString("message"),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                } else {
                    // Same clearing of the stored login as in retrievePaymentAsync, followed by
                    // the same delayed restart.
                    val contentValues = ContentValues()
                    contentValues.put("USERID", "")
                    contentValues.put("USERNAME", "")
                    contentValues.put("FULLNAME", "")
                    contentValues.put("EMAIL", "")
                    contentValues.put("CONTACT", "")
                    contentValues.put("COMPANY", "")
                    contentValues.put("BRANCH", "")
                    contentValues.put("WAREHOUSE", "")
                    contentValues.put("ZONE", "")
                    contentValues.put("IMAGE", "")
                    contentValues.put("TOKEN", "")
                    contentValues.put("FIREBASE", "")
                    contentValues.put("IS_LOGIN", "NO")
                    handlerDatabase.updateData(contentValues, "user")

                    activity.runOnUiThread {
                        Toast.makeText(
                            context,
                            sessionJson.getString("message"),
                            Toast.LENGTH_SHORT
                        ).show()

                        // wait for 1 second before go to next page
                        Handler(Looper.getMainLooper()).postDelayed({
                            val intent = Intent(context, ActivitySplash::class.java)
                            startActivity(intent)
                            activity.finish()
                        }, 1000)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                // No readable answer, so the upload is not known to have been recorded.
                activity.runOnUiThread {
                    // Shown long because the outcome is unknown to the user.
                    Toast.makeText(context, "Collection payment not confirmed, please check the collection report", Toast.LENGTH_LONG).show()
                }
            }
            // Runs after every outcome, including the ones that already dismissed the dialog
            // above.
            activity.runOnUiThread {
                progressIndicator.visibility = View.GONE

                dialog.dismiss()
            }
        }
    }

    /**
     * Asks for a signature in a dialog, and confirm only warns while the pad is empty. Once
     * signed, the bitmap is turned into text through handlerPhotos. BottomFragmentCollectionView
     * then opens with the document number, customers, payment data and signature, and bottomType
     * is tagged so that its String answer reaches sendResultValue(String).
     */
    private fun signatureDialog() {
        val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_signature, null)
        dialogBuilder.setView(view)

        val signatureClearButton = view.findViewById<Button>(R.id.signature_clear_button)
        val signature = view.findViewById<SignaturePad>(R.id.signature)
        signatureClearButton.setOnClickListener {
            signature.clear()
        }

        val confirmBtn = view.findViewById<Button>(R.id.button_confirm)

        val dialog = dialogBuilder.create()
        dialog.show()

        confirmBtn.setOnClickListener {
            // An empty pad keeps the dialog open and changes nothing.
            if (!signature.isEmpty) {
                signatureStr = handlerPhotos.convertBitmapToString(signature.getSignatureBitmap()).toString()

                val dataBottomFragment = BottomFragmentCollectionView.newInstance(myResultCallback, documentNo, customerListStr, dataStr, signatureStr)
                dataBottomFragment.show(childFragmentManager, "COLLECTION_VIEW")
                // Set after show so the next String answer is read as coming from the summary
                // sheet.
                bottomType = "COLLECTION_VIEW"

                dialog.dismiss()
            } else {
                Toast.makeText(context, "Please sign-off before proceed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Builds a plain Dialog with the fragment's theme, a transparent window background and a
     * window sized to fill the screen.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext(), theme)

        // setting transparent background
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT)

        return dialog
    }

    /**
     * Applies the full-screen size again each time the fragment starts, once the dialog window
     * exists.
     */
    override fun onStart() {
        super.onStart()
        // This will configure full screen
        dialog?.let { it.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT) }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }

    override fun sendResultValue(value: ArrayList<String>) {
        TODO("Not yet implemented")
    }

    /**
     * Routes answers from the collection and payment sheets using bottomType. For
     * COLLECTION_FRAGMENT, both BACK and other answers replace the selection with the item_list
     * sent back; only a non-BACK answer also keeps total_amount and opens the payment sheet half a
     * second later. For any other bottomType, a non-BACK answer stores the amount and modes and
     * starts the upload, while BACK only resets the paid amount.
     */
    override fun sendResultValue(value: HashMap<String, String>) {
        if (bottomType == "COLLECTION_FRAGMENT") {
            if (value["type"] == "BACK") {
                val selectedItemList = value["item_list"]
                selectedItemArrayList.clear()
                // item_list must be JSON array text using the keys written by
                // generateSelectedItem, with amounts parsed back through toFloat. Errors here are
                // not caught.
                val tempArray = JSONArray(selectedItemList)
                for (i in 0 until tempArray.length()) {
                    val tempObject = tempArray.getJSONObject(i)
                    selectedItemArrayList.add(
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
                            tempObject.getString("addHoc"),
                        )
                    )
                }
                // Backing out resets both totals, so the next pass starts from the collection
                // sheet's new answer.
                totalAmountStr = "0.00"
                totalPaymentStr = "0.00"
            } else {
                // A missing key gives the text null, because toString is called on a null value.
                totalAmountStr = value["total_amount"].toString()
                totalPaymentStr = "0.00"
                val selectedItemList = value["item_list"]

                selectedItemArrayList.clear()
                val tempArray = JSONArray(selectedItemList)
                for (i in 0 until tempArray.length()) {
                    val tempObject = tempArray.getJSONObject(i)
                    selectedItemArrayList.add(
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
                            tempObject.getString("addHoc"),
                        )
                    )
                }

                // Posted half a second later on the main looper with the collected total.
                // bottomType changes only when the post actually runs.
                Handler(Looper.getMainLooper()).postDelayed({
                    val dataBottomFragment = BottomFragmentPayment.newInstance(myResultCallback, mainCode, customerListStr, totalAmountStr)
                    dataBottomFragment.show(childFragmentManager, "PAYMENT_FRAGMENT")
                    bottomType = "PAYMENT_FRAGMENT"
                }, 500)
            }
        } else {
            // Any type other than BACK is taken as a confirmed payment.
            if (value["type"] != "BACK") {
                totalPaymentStr = value["payment_amount"].toString()
                paymentModeStr = value["payment_mode"].toString()

                // Called only after paymentModeStr is set, since the upload parses it.
                uploadPaymentAsync()
            } else {
                totalPaymentStr = "0.00"
            }
        }
    }

    /**
     * Only FINAL from the summary sheet closes this dialog; any other string, or any other tag, is
     * ignored.
     */
    override fun sendResultValue(value: String) {
        if (bottomType == "COLLECTION_VIEW") {
            if (value == "FINAL") {
                dismiss()
            }
        }
    }

    /**
     * Draws the main document list and toggles selection on tap. It holds the fragment's own
     * itemArrayList and reaches back into the fragment for selectedItemArrayList and
     * totalSelectedItem, so taps do nothing unless the fragment is a DialogFragmentCollectionList.
     */
    private class ItemAdapter(
        private val list: MutableList<ItemArrayList>,
        private val context: Context,
        private val fragment: Fragment
    ) : RecyclerView.Adapter<ItemAdapter.MyViewHolder>() {

        /**
         * Set to the passed list in init, so dataSet and the fragment's itemArrayList are the same
         * object and changes made there show here after a notify.
         */
        private var dataSet = mutableListOf<ItemArrayList>()
        init {
            dataSet = list
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // Numbering starts at 1, so position 0 shows 1.
            holder.itemIndex?.text = "${position + 1}."

            holder.itemYear?.text = dataSet[position].year
            holder.itemGlCode?.text = dataSet[position].glCode
            holder.itemDate?.text = dataSet[position].date
            holder.itemDocNo?.text = dataSet[position].documentNo
            holder.itemDescription?.text = dataSet[position].description
            holder.itemReference?.text = dataSet[position].referenceNo

            holder.itemType?.text = dataSet[position].type

            // DEBIT rows show the debit amount and every other type shows credit, formatted to two
            // decimals in the default locale.
            holder.itemDocumentAmount?.text = if (dataSet[position].type == "DEBIT") {
                String.format("%.2f", dataSet[position].debit)
            } else {
                String.format("%.2f", dataSet[position].credit)
            }

            // The balance is the document amount less the cleared amount: a debit of 150.00 with
            // 40.00 cleared shows 110.00.
            val itemBalanceAmount = if (dataSet[position].type == "DEBIT") {
                dataSet[position].debit - dataSet[position].cleared
            } else {
                dataSet[position].credit - dataSet[position].cleared
            }

            holder.itemBalanceAmount?.text = String.format("%.2f", itemBalanceAmount)

            // Green for DEBIT, red for every other type.
            val cColor = if (dataSet[position].type == "DEBIT") {
                ContextCompat.getColor(context, R.color.green)
            } else {
                ContextCompat.getColor(context, R.color.red)
            }
            holder.itemBalanceAmount?.setTextColor(ColorStateList.valueOf(cColor))

            // Selected rows get a tinted card and unselected rows a transparent one.
            val itemSCColor = if (!checkSelected(position)) {
                ContextCompat.getColor(context, android.R.color.transparent)
            } else {
                ContextCompat.getColor(context, R.color.primary20)
            }
            holder.itemCard?.backgroundTintList = ColorStateList.valueOf(itemSCColor)
            // Tapping an unselected row adds it; tapping a selected row asks before removing it.
            holder.itemCard?.setOnClickListener {
                if (!checkSelected(position)) {
                    if (fragment is DialogFragmentCollectionList) {
                        // Adds the row object itself, so the selection and the main list share the
                        // same item instances.
                        fragment.selectedItemArrayList.add(dataSet[position])
                        if (fragment.selectedItemArrayList.size > 1) {
                            fragment.selectedItemArrayList.sortBy { it.date }
                        }

                        fragment.totalSelectedItem.text = fragment.selectedItemArrayList.size.toString()

                        // Redraws only this row so its tint shows the new state.
                        notifyItemChanged(position)

                        Toast.makeText(context, "Document Added", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
                    dialogBuilder.setTitle("Warning")
                    dialogBuilder.setMessage("Document previously selected. Do you want to deselect?")
                    dialogBuilder.setPositiveButton("Yes") { dialog, _ ->
                        // Remove the matching document from the selected list
                        if (fragment is DialogFragmentCollectionList) {
                            // Looks the entry up by year and id rather than by object identity,
                            // the same test checkSelected uses.
                            var toDeletePosition = -1
                            for (i in 0 until fragment.selectedItemArrayList.size) {
                                if (fragment.selectedItemArrayList[i].year == dataSet[position].year && fragment.selectedItemArrayList[i].id == dataSet[position].id) {
                                    toDeletePosition = i
                                    break
                                }
                            }

                            if (toDeletePosition != -1) {
                                fragment.selectedItemArrayList.removeAt(toDeletePosition)

                                if (fragment.selectedItemArrayList.size > 1) {
                                    fragment.selectedItemArrayList.sortBy { it.date }
                                }
                                fragment.totalSelectedItem.text = fragment.selectedItemArrayList.size.toString()

                                notifyItemChanged(position)
                            }
                        }

                        dialog.dismiss() // Dismiss the dialog
                    }
                    dialogBuilder.setNegativeButton("Cancel") { dialog, _ ->
                        dialog.dismiss()
                    }
                    val dialog = dialogBuilder.create()
                    dialog.show()
                }
            }

        }

        /**
         * A row counts as selected when any selected entry has the same year and id, even if it
         * came from an earlier fetch. Outside a DialogFragmentCollectionList the answer is always
         * false.
         */
        fun checkSelected(position: Int): Boolean {
            if (fragment is DialogFragmentCollectionList) {
                return fragment.selectedItemArrayList.any { it.year == dataSet[position].year && it.id == dataSet[position].id }
            }

            return false
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        /**
         * Inflates view_primary_collection_list and looks up its views once per holder. Each field
         * is nullable, so a missing id leaves that part blank instead of failing.
         */
        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
            RecyclerView.ViewHolder(inflater.inflate(R.layout.view_primary_collection_list, parent, false)) {
            var itemCard: MaterialCardView? = null
            var itemIndex: TextView? = null
            var itemYear: TextView? = null
            var itemGlCode: TextView? = null
            var itemDate: TextView? = null
            var itemDocNo: TextView? = null
            var itemDescription: TextView? = null
            var itemReference: TextView? = null
            var itemDocumentAmount: TextView? = null
            var itemBalanceAmount: TextView? = null
            var itemType: TextView? = null

            init {
                itemCard = itemView.findViewById(R.id.item_card)
                itemIndex = itemView.findViewById(R.id.item_index)
                itemYear = itemView.findViewById(R.id.item_year)
                itemGlCode = itemView.findViewById(R.id.item_gl_code)
                itemDate = itemView.findViewById(R.id.item_date)
                itemDocNo = itemView.findViewById(R.id.item_doc_no)
                itemDescription = itemView.findViewById(R.id.item_description)
                itemReference = itemView.findViewById(R.id.item_reference)
                itemDocumentAmount = itemView.findViewById(R.id.item_document_amount)
                itemBalanceAmount = itemView.findViewById(R.id.item_balance_amount)
                itemType = itemView.findViewById(R.id.item_type)
            }
        }
    }

    /**
     * Lists the picked documents in openSelectedItemDialog and removes one after confirmation. Its
     * dataSet is the fragment's selectedItemArrayList, so removeAt here also deselects the
     * document in the fragment.
     */
    private class SelectedItemAdapter(
        private val list: MutableList<ItemArrayList>,
        private val context: Context,
        private val fragment: Fragment
    ) : RecyclerView.Adapter<SelectedItemAdapter.MyViewHolder>() {

        private var dataSet = mutableListOf<ItemArrayList>()
        init {
            dataSet = list
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.itemYear?.text = dataSet[position].year
            holder.itemGlCode?.text = dataSet[position].glCode
            // Add hoc entries show ADD HOC in place of their ledger code.
            if (dataSet[position].isAddHoc == "YES" ) {
                holder.itemGlCode?.text = "ADD HOC"
            }
            holder.itemDate?.text = dataSet[position].date
            holder.itemDocNo?.text = dataSet[position].documentNo
            holder.itemDescription?.text = dataSet[position].description
            holder.itemReference?.text = dataSet[position].referenceNo

            holder.itemType?.text = dataSet[position].type

            holder.itemDocumentAmount?.text = if (dataSet[position].type == "DEBIT") {
                String.format("%.2f", dataSet[position].debit)
            } else {
                String.format("%.2f", dataSet[position].credit)
            }

            val itemBalanceAmount = if (dataSet[position].type == "DEBIT") {
                dataSet[position].debit - dataSet[position].cleared
            } else {
                dataSet[position].credit - dataSet[position].cleared
            }

            holder.itemBalanceAmount?.text = String.format("%.2f", itemBalanceAmount)

            val cColor = if (dataSet[position].type == "DEBIT") {
                ContextCompat.getColor(context, R.color.green)
            } else {
                ContextCompat.getColor(context, R.color.red)
            }
            holder.itemBalanceAmount?.setTextColor(ColorStateList.valueOf(cColor))

            // Each tap asks for confirmation before anything is removed.
            holder.itemCard?.setOnClickListener {
                val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
                dialogBuilder.setTitle("Warning")
                dialogBuilder.setMessage("Do you want to deselect this document?")
                dialogBuilder.setPositiveButton("Yes") { dialog, _ ->
                    // The bound position goes stale once an earlier row is removed.
                    val position = holder.adapterPosition
                    // Find the matching row in the main item list so it gets redrawn
                    var toDeselectPosition = -1

                    if (fragment is DialogFragmentCollectionList) {
                        for (i in 0 until fragment.itemArrayList.size) {
                            // Redraws the main-list row with the same year and id so its tint
                            // clears; if that row is not in the current list, nothing is redrawn.
                            // The lookup reads dataSet[position], so it must run before the
                            // removeAt below.
                            if (fragment.itemArrayList[i].year == dataSet[position].year && fragment.itemArrayList[i].id == dataSet[position].id) {
                                toDeselectPosition = i
                                break
                            }
                        }

                        if (toDeselectPosition != -1) {
                            fragment.itemAdapter.notifyItemChanged(toDeselectPosition)
                        }
                    }

                    dataSet.removeAt(position)
                    // notifyItemRemoved lets the remaining rows move up without rebinding the
                    // whole list.
                    notifyItemRemoved(position)

                    if (fragment is DialogFragmentCollectionList) {
                        // The counter follows the shared list's size: with 3 picked and one
                        // removed it shows 2.
                        fragment.totalSelectedItem.text = dataSet.size.toString()
                    }

                    dialog.dismiss() // Dismiss the dialog
                }
                dialogBuilder.setNegativeButton("Cancel") { dialog, _ ->
                    dialog.dismiss()
                }
                val dialog = dialogBuilder.create()
                dialog.show()
            }
        }

        fun checkSelected(position: Int): Boolean {
            if (fragment is DialogFragmentCollectionList) {
                return fragment.selectedItemArrayList.any { it.year == dataSet[position].year && it.id == dataSet[position].id }
            }

            return false
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        /**
         * Same view caching as the main holder, using view_initial_collection_list, which has no
         * index field.
         */
        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
            RecyclerView.ViewHolder(inflater.inflate(R.layout.view_initial_collection_list, parent, false)) {
            var itemCard: MaterialCardView? = null
            var itemYear: TextView? = null
            var itemGlCode: TextView? = null
            var itemDate: TextView? = null
            var itemDocNo: TextView? = null
            var itemDescription: TextView? = null
            var itemReference: TextView? = null
            var itemDocumentAmount: TextView? = null
            var itemBalanceAmount: TextView? = null
            var itemType: TextView? = null

            init {
                itemCard = itemView.findViewById(R.id.item_card)
                itemYear = itemView.findViewById(R.id.item_year)
                itemGlCode = itemView.findViewById(R.id.item_gl_code)
                itemDate = itemView.findViewById(R.id.item_date)
                itemDocNo = itemView.findViewById(R.id.item_doc_no)
                itemDescription = itemView.findViewById(R.id.item_description)
                itemReference = itemView.findViewById(R.id.item_reference)
                itemDocumentAmount = itemView.findViewById(R.id.item_document_amount)
                itemBalanceAmount = itemView.findViewById(R.id.item_balance_amount)
                itemType = itemView.findViewById(R.id.item_type)
            }
        }
    }

    /**
     * One ledger document, identified for selection by year and id together. toPay is sent in the
     * upload, while discPerc and discAmount only travel between this fragment and the collection
     * sheet. isAddHoc holds YES or NO.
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
