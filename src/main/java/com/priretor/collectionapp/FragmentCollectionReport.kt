/*
 * Shows the logged-in user's collection payments for one chosen date, as a list with a summed
 * total. onCreateView wires the widgets, sets the date to today, binds the adapter to
 * headerArrayList and loads the stored credentials. onResume and the date picker then call
 * retrieveCollectionAsync, which posts those credentials and the date as JSON, parses the rows off
 * the main thread and swaps them into the shared list on the UI thread. When the server rejects
 * the session, the stored profile is blanked and the app returns to the splash screen. Tapping a
 * row opens a bottom sheet with that document's customer and payment data.
 */
package com.priretor.collectionapp

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.priretor.collectionapp.classes.HandlerApi
import com.priretor.collectionapp.classes.HandlerDatabase
import com.priretor.collectionapp.classes.HandlerPermission
import com.priretor.collectionapp.classes.HandlerUtilities
import com.google.android.material.card.MaterialCardView
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own PResultCallback, so the bottom sheets opened from rows report back to this
 * fragment.
 */
class FragmentCollectionReport : Fragment(), PResultCallback  {

    // widgets
    private lateinit var progressIndicator: LinearProgressIndicator
    private lateinit var totalCollection: TextView
    private lateinit var collectionDate: EditText
    private lateinit var headerRecyclerView: RecyclerView
    private lateinit var headerAdapter: HeaderAdapter
    /**
     * The adapter holds this exact list object, so after the adapter is built it must only be
     * changed in place (clear and addAll), never reassigned.
     */
    private var headerArrayList: ArrayList<HeaderArrayList> = ArrayList()

    internal lateinit var activity: Activity
    internal lateinit var context: Context

    private lateinit var handlerPermission: HandlerPermission
    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerUtilities: HandlerUtilities
    /**
     * Set to this in onCreateView and handed by the adapter to each bottom sheet it opens.
     */
    private lateinit var myResultCallback: PResultCallback

    // variables
    private var userId = ""
    private var userSession = ""
    private var companyStr = ""
    private var fullname = ""

    private var selectedDate = ""
    private var selectedArgs = ""

    /**
     * One collection row, kept as the strings the server sent; paymentData holds the text of the
     * row's payment_data JSON object.
     */
    class HeaderArrayList(
        var documentNo: String,
        var documentDate: String,
        var customerGlCode: String,
        var customerName: String,
        var paymentAmount: String,
        var paymentData: String
    )

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_collection_report, null)

        // get context from parent activity
        context = requireContext()

        // get activity from parent activity
        activity = requireActivity()

        // get interface for async result
        myResultCallback = this

        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerUtilities = HandlerUtilities(context, activity)
        handlerPermission = HandlerPermission(context, activity)

        // widget management
        progressIndicator = view.findViewById(R.id.progress_indicator)
        totalCollection = view.findViewById(R.id.total_collection)
        totalCollection.text = "0.00"

        collectionDate = view.findViewById(R.id.collection_date)
        collectionDate.setOnClickListener {
            // Create a date picker
            val builder = MaterialDatePicker.Builder.datePicker()

            // Build the MaterialDatePicker
            val picker: MaterialDatePicker<Long> = builder.build()
            picker.show(childFragmentManager, picker.toString())
            picker.addOnPositiveButtonClickListener {
                // Formatting in UTC keeps the chosen day. For example, in a UTC-5 zone, local
                // formatting of midnight UTC would print the previous day.
                val sf = SimpleDateFormat("yyyy-MM-dd")
                // The picker gives midnight UTC of the chosen day.
                sf.timeZone = TimeZone.getTimeZone("UTC")
                val date = Date(it)

                // Update selected date
                selectedDate = sf.format(date)
                collectionDate.setText(selectedDate)

                // Retrieve collection list
                retrieveCollectionAsync()
            }
        }
        /**
         * Today is formatted in the device's default time zone, unlike the picker path. No fetch
         * happens here; the first fetch comes from onResume, which runs after this method.
         */
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        selectedDate = sdf.format(Date())
        collectionDate.setText(selectedDate)

        headerRecyclerView = view.findViewById(R.id.recycle_view)
        /**
         * Reset before the adapter is created, so the adapter and the fragment share this same
         * list.
         */
        headerArrayList = ArrayList()
        headerAdapter = HeaderAdapter(headerArrayList, context, this@FragmentCollectionReport)
        val verticalLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        headerRecyclerView.layoutManager = verticalLayoutManager
        headerRecyclerView.itemAnimator = DefaultItemAnimator()
        headerRecyclerView.adapter = headerAdapter

        /**
         * Must run before the first fetch in onResume, because the request body is built from the
         * credentials it loads.
         */
        retrieveProfile()

        return view
    }

    //---------------------------------------------------------------------------------------------

    private fun retrieveProfile() {
        // Only the first row of the user table is read. If IS_LOGIN is not "YES", the credential
        // fields keep their earlier values.
        val cursorRetrieve = handlerDatabase.getAllData("user")

        if (cursorRetrieve.count > 0) {
            if (cursorRetrieve.moveToFirst()) {
                // get status
                if (cursorRetrieve.getString(cursorRetrieve.getColumnIndexOrThrow("IS_LOGIN")) == "YES") {
                    userId = cursorRetrieve.getString(cursorRetrieve.getColumnIndexOrThrow("USERID"))
                    userSession = cursorRetrieve.getString(cursorRetrieve.getColumnIndexOrThrow("TOKEN"))
                    companyStr = cursorRetrieve.getString(cursorRetrieve.getColumnIndexOrThrow("COMPANY"))
                    fullname = cursorRetrieve.getString(cursorRetrieve.getColumnIndexOrThrow("FULLNAME"))
                }
            }
        }
        // Closed on every path, including an empty table.
        cursorRetrieve.close()
    }

    /**
     * ttlCollection is a local captured by the coroutine: it is summed on the IO thread and read
     * only in the UI block after parsing ends.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun retrieveCollectionAsync() {
        // show progress indicator
        progressIndicator.visibility = View.VISIBLE

        // Collection total
        var ttlCollection = 0f

        // Build json data for posting
        val urlStr = resources.getString(R.string.api_url_main) +
                resources.getString(R.string.api_url_version) +
                resources.getString(R.string.api_url_collection) +
                "list_collection_payment.php"
        // selectedDate is read when the request is built, so each call fetches for the date that
        // is current at launch.
        val json = JSONObject()
        json.put("company", companyStr)
        json.put("user_id", userId)
        json.put("session_token", userSession)
        json.put("collection_date", selectedDate)
        json.put("args", selectedArgs)

        Log.w("JSON", json.toString())

        // Runs on the IO dispatcher, so rows are gathered off the main thread. The adapter's list
        // takes them in the block posted back to the UI thread at the end.
        lifecycleScope.launch(Dispatchers.IO) {
            val rows = ArrayList<HeaderArrayList>()
            val result = handlerApi.httpPostJson(urlStr, json)
            // The second element of the result is parsed as the response JSON.
            val returnRequest = result[1]
            try {
                val masterObject = JSONObject(returnRequest)
                val sessionObject = masterObject.getJSONObject("session")
                // Any status other than "YES" takes the logout branch.
                if (sessionObject.getString("status") == "YES") {
                    val jArray = masterObject.getJSONArray("collection_list")
                    for (y in 0 until jArray.length()) {
                        // get json object
                        val jCollectionObject = jArray.getJSONObject(y)

                        // Each amount string is parsed as a float and summed; for example,
                        // "100.50" and "20.25" give 120.75. A non-numeric amount throws
                        // NumberFormatException, which is caught below.
                        ttlCollection += jCollectionObject.getString("payment_amount").toFloat()

                        val documentNo = jCollectionObject.getString("document_no")
                        val documentDate = jCollectionObject.getString("document_date")
                        val glCode = jCollectionObject.getString("customer_gl_code")
                        val custName = jCollectionObject.getString("customer_name")
                        val dueAmount = jCollectionObject.getString("payment_amount")
                        // payment_data must be a JSON object; its text is kept so the bottom sheet
                        // can receive it.
                        val paymentData = jCollectionObject.getJSONObject("payment_data").toString()
                        rows.add(
                            HeaderArrayList(
                                documentNo,
                                documentDate,
                                glCode,
                                custName,
                                dueAmount,
                                paymentData
                            )
                        )
                    }
                } else {
                    // clear user profile
                    val cvUpdate = ContentValues()
                    // Blanks every profile column and sets IS_LOGIN to "NO", so a later
                    // retrieveProfile leaves the credentials empty.
                    cvUpdate.put("USERID", "")
                    cvUpdate.put("USERNAME", "")
                    cvUpdate.put("FULLNAME", "")
                    cvUpdate.put("EMAIL", "")
                    cvUpdate.put("CONTACT", "")
                    cvUpdate.put("COMPANY", "")
                    cvUpdate.put("BRANCH", "")
                    cvUpdate.put("WAREHOUSE", "")
                    cvUpdate.put("ZONE", "")
                    cvUpdate.put("IMAGE", "")
                    cvUpdate.put("TOKEN", "")
                    cvUpdate.put("FIREBASE", "")
                    cvUpdate.put("IS_LOGIN", "NO")
                    handlerDatabase.updateData(cvUpdate, "user")
                    // The toast and the navigation must run on the main thread, because this code
                    // is still on the IO dispatcher.
                    activity.runOnUiThread {

                        // Show toast
                        Toast.makeText(
                            context,
                            sessionObject.getString("message"),
                            Toast.LENGTH_SHORT
                        ).show()

                        // Return to the splash screen after a short delay
                        val handler = Handler(Looper.getMainLooper())
                        // The 1000 ms delay lets the toast appear before this activity finishes.
                        handler.postDelayed ({
                            val intent = Intent(context, ActivitySplash::class.java)
                            startActivity(intent)
                            activity.finish()
                        }, 1000)
                    }
                }
            } catch (e: JSONException) {
                // Parsing stops at the first bad field, and the rows and total gathered up to that
                // point are still published by the block below.
                e.printStackTrace()
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }

            // Runs after the success branch, the logout branch and both caught exceptions. On
            // logout it shows an empty list and a total of 0.00.
            activity.runOnUiThread {
                // Replaced whole here, so an overlapping fetch for another date cannot add to it.
                headerArrayList.clear()
                headerArrayList.addAll(rows)
                Log.d("TEST", "SIZE " + headerArrayList.size)

                // The whole list was replaced, so every item is rebound.
                headerAdapter.notifyDataSetChanged()

                // Two decimals in the default locale, so for example 120.75f shows "120.75" and 0f
                // shows "0.00".
                totalCollection.text = String.format("%.2f", ttlCollection)

                // hide progress indicator
                progressIndicator.visibility = View.GONE
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Refetches on every resume, including the first display right after onCreateView.
        retrieveCollectionAsync()
    }

    override fun sendResultValue(value: String) {

    }

    override fun sendResultValue(value: ArrayList<String>) {

    }

    override fun sendResultValue(value: HashMap<String, String>) {

    }

    /**
     * Reads the fragment's list by reference, so dataSet changes only when the fragment clears and
     * refills it on the UI thread.
     */
    private class HeaderAdapter(private val list: ArrayList<HeaderArrayList>, private val context: Context, fragment: Fragment): RecyclerView.Adapter<HeaderAdapter.MyViewHolder>() {

        /**
         * Kept as a plain Fragment and type-checked on click, so the adapter can reach
         * myResultCallback and childFragmentManager.
         */
        private val fragment: Fragment

        private var dataSet: ArrayList<HeaderArrayList> = ArrayList<HeaderArrayList>()

        init {
            dataSet = list
            this.fragment = fragment
        }

        /**
         * Inflates view_receipt without attaching it to the parent. The widget fields are
         * nullable, so a missing id leaves a field null and the binds skip it through ?.
         */
        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.view_receipt, parent, false)) {
            // recycler view widgets
            var itemCard: MaterialCardView? = null
            var docNo: TextView? = null
            var docDate: TextView? = null
            var custCode: TextView? = null
            var custName: TextView? = null
            var amount: TextView? = null

            init {
                itemCard = itemView.findViewById(R.id.item_card)
                docNo = itemView.findViewById(R.id.item_document_no)
                docDate = itemView.findViewById(R.id.item_date)
                custCode = itemView.findViewById(R.id.item_gl_code)
                custName = itemView.findViewById(R.id.item_customer_name)
                amount = itemView.findViewById(R.id.item_document_amount)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        /**
         * Each bind replaces the card's click listener, so after notifyDataSetChanged the listener
         * reads the current row at this position.
         */
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.docNo?.text = dataSet[position].documentNo
            holder.docDate?.text = dataSet[position].documentDate
            holder.custCode?.text = dataSet[position].customerGlCode
            holder.custName?.text = dataSet[position].customerName
            holder.amount?.text = dataSet[position].paymentAmount

            holder.itemCard?.setOnClickListener {
                if (fragment is FragmentCollectionReport) {
                    // The customer is passed as a JSON array holding one object with code and
                    // name.
                    val customerJson = JSONArray()

                    val customerObject = JSONObject()
                    customerObject.put("code", dataSet[position].customerGlCode);
                    customerObject.put("name", dataSet[position].customerName);
                    customerJson.put(customerObject)

                    // Passes the callback, the document number, the customer JSON text, the
                    // payment data JSON text and an empty final argument.
                    val bottomFragment = BottomFragmentCollectionView.newInstance(fragment.myResultCallback, dataSet[position].documentNo, customerJson.toString(), dataSet[position].paymentData, "")
                    bottomFragment.show(fragment.childFragmentManager, "COLLECTION_VIEW")
                }
            }
        }

        override fun getItemCount(): Int {
            // The count follows the shared list, so it changes only when the UI-thread block
            // refills that list.
            return dataSet.size
        }
    }
}
