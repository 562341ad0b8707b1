/*
 * Lists collection payments fetched from the server in a full-screen dialog and shows their summed
 * amount. onCreateView sets up the views and helper objects, then reads the user id, token and
 * company from the local "user" table. Each onResume posts these values as JSON to the list
 * endpoint on an IO coroutine, builds the rows and a float total, and hands them to the shared
 * list on the UI thread. If the server reports the session as invalid, the stored user is cleared
 * and the app returns to the splash activity. Tapping a row opens a bottom sheet with that
 * document's customer and payment data.
 */
package com.priretor.collectionapp

import android.app.Activity
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.priretor.collectionapp.classes.HandlerApi
import com.priretor.collectionapp.classes.HandlerDatabase
import com.priretor.collectionapp.classes.HandlerFiles
import com.priretor.collectionapp.classes.HandlerPhoto
import com.priretor.collectionapp.classes.HandlerUtilities
import com.google.android.material.card.MaterialCardView
import com.google.android.material.progressindicator.LinearProgressIndicator

import java.util.ArrayList
import java.util.HashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DialogFragmentUnhandedCollection : DialogFragment(), PResultCallback {

    companion object {
        fun newInstance(): DialogFragmentUnhandedCollection {
            return DialogFragmentUnhandedCollection()
        }
    }

    /**
     * Set to this fragment itself in onCreateView, and passed to each bottom sheet opened from a
     * row.
     */
    private lateinit var myResultCallback: PResultCallback
    /**
     * Both are set in onCreateView and are later used from the IO coroutine, which reaches the UI
     * only through activity.runOnUiThread.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity

    private lateinit var closeButton: ImageButton
    private lateinit var progressIndicator: LinearProgressIndicator
    private lateinit var totalCollection: TextView
    private lateinit var headerRecyclerView: RecyclerView
    private lateinit var headerAdapter: HeaderAdapter
    /**
     * This is the same list object the adapter holds, so clearing and refilling it here changes
     * what the RecyclerView shows.
     */
    private var headerArrayList: ArrayList<HeaderArrayList> = ArrayList()

    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerFiles: HandlerFiles
    private lateinit var handlerPhotos: HandlerPhoto
    private var userId = ""
    private var userSession = ""
    private var companyStr = ""
    private var fullname = ""
    private var selectedDate = ""
    private var selectedArgs = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val root: View = inflater.inflate(R.layout.dialog_fragment_collection_unhanded, null)
        root.setBackgroundColor(resources.getColor(R.color.white))

        myResultCallback = this
        context = requireContext()
        activity = requireActivity()
        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerUtilities = HandlerUtilities(context, activity)
        handlerFiles = HandlerFiles(context, activity)
        handlerPhotos = HandlerPhoto(context, activity)

        closeButton = root.findViewById(R.id.button_close)
        closeButton.setOnClickListener { dismiss() }

        progressIndicator = root.findViewById(R.id.progress_indicator)
        totalCollection = root.findViewById(R.id.total_collection)
        // Shown until the first load finishes. After that, the load always overwrites it, even
        // with 0.00 when nothing parsed.
        totalCollection.text = "0.00"

        headerRecyclerView = root.findViewById(R.id.recycle_view)
        // Replaced before the adapter is built, so the adapter and this field share this new list.
        headerArrayList = ArrayList<HeaderArrayList>()
        headerAdapter = HeaderAdapter(headerArrayList, context, this)
        val verticalLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        headerRecyclerView.layoutManager = verticalLayoutManager
        headerRecyclerView.itemAnimator = DefaultItemAnimator()
        headerRecyclerView.adapter = headerAdapter

        // Must run before onResume starts the request, since the request sends these fields. If no
        // row is marked IS_LOGIN "YES", they stay empty strings and are posted that way.
        retrieveProfile()

        return root
    }

    private fun retrieveProfile() {
        // Only the first row of the table is examined. The cursor is closed whether or not a
        // logged-in user was found.
        val checkCursor = handlerDatabase.getAllData("user")
        if (checkCursor.getCount() > 0) {
            if (checkCursor.moveToFirst()) {
                if (checkCursor.getString(checkCursor.getColumnIndexOrThrow("IS_LOGIN")) == "YES") {
                    userId = checkCursor.getString(checkCursor.getColumnIndexOrThrow("USERID"))
                    userSession = checkCursor.getString(checkCursor.getColumnIndexOrThrow("TOKEN"))
                    companyStr = checkCursor.getString(checkCursor.getColumnIndexOrThrow("COMPANY"))
                    fullname = checkCursor.getString(checkCursor.getColumnIndexOrThrow("FULLNAME"))
                }
            }
        }
        checkCursor.close()
    }

    private fun retrieveCollectionAsync() {
        progressIndicator.visibility = View.VISIBLE
        var ttlCollection: Float = 0f

        // The endpoint URL is three string resources joined with the PHP file name.
        val urlStr = resources.getString(R.string.api_url_main) + resources.getString(R.string.api_url_version) + resources.getString(R.string.api_url_collection) + "list_unreturn_collection_payment.php"
        val postData = JSONObject()
        postData.put("company", companyStr)
        postData.put("user_id", userId)
        postData.put("session_token", userSession)
        // Log the request without the session token
        val logData = JSONObject(postData.toString())
        logData.put("session_token", "***")
        Log.w("JSON", logData.toString())

        // Runs on an IO worker, so the rows are gathered off the main thread. The adapter's list
        // takes them only in the closing UI block, after the whole list is built.
        lifecycleScope.launch(Dispatchers.IO) {
            val rows = ArrayList<HeaderArrayList>()
            // Triggers the network request on a worker thread
            var resultArray = handlerApi.httpPostJson(urlStr, postData)
            // Element 1 of the result is parsed as the JSON response body.
            var contentStr = resultArray[1]

            try {
                val contentObject = JSONObject(contentStr)
                val jsonSessionObject = contentObject.getJSONObject("session")
                val sessionStatus = jsonSessionObject.getString("status")
                // Any status other than "YES" is handled as an ended session.
                if (sessionStatus == "YES") {
                    val jsonArray = contentObject.getJSONArray("collection_list")
                    val size = jsonArray.length()
                    for (i in 0..size - 1) {
                        val collectionObj = jsonArray.getJSONObject(i)
                        // The total sums the amounts as floats while the rows keep the original
                        // strings. For example, "12.50" and "30" give 42.5. An amount that is not
                        // numeric throws NumberFormatException, caught below like a JSON error.
                        ttlCollection += collectionObj.getString("payment_amount").toFloat()
                        rows.add(HeaderArrayList(
                                collectionObj.getString("document_no"),
                                collectionObj.getString("document_date"),
                                collectionObj.getString("customer_gl_code"),
                                collectionObj.getString("customer_name"),
                                collectionObj.getString("payment_amount"),
                                collectionObj.getJSONObject("payment_data").toString()
                        ))
                    }
                } else {
                    // Blanks every stored profile field and sets IS_LOGIN to "NO", so
                    // retrieveProfile will find no logged-in user.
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

                    // Toasts and Handler timers need the main thread, hence the hop from the IO
                    // coroutine.
                    activity.runOnUiThread {
                        Toast.makeText(context, jsonSessionObject.getString("message"), Toast.LENGTH_SHORT).show()
                        // Delay for 1 second
                        Handler(Looper.getMainLooper()).postDelayed({
                            // Opens the splash screen and finishes the hosting activity, not just
                            // this dialog.
                            val intent = Intent(context, ActivitySplash::class.java)
                            startActivity(intent)
                            activity.finish()
                        }, 1000)
                    }
                }
            } catch (e: JSONException) {
                // Parse failures are only printed. Execution falls through to the UI block, so any
                // rows and total gathered before the error are still shown.
                e.printStackTrace()
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }

            // Also runs after a session failure, then with no rows and a 0.00 total.
            activity.runOnUiThread {
                // Clearing first matters because each onResume reloads. Without it, rows would
                // pile up on every return to the screen.
                headerArrayList.clear()
                headerArrayList.addAll(rows)
                Log.d("TEST", "SIZE ${headerArrayList.size}")
                // The adapter shares this list, so it only needs the change notice.
                headerAdapter.notifyDataSetChanged()
                // Formats with two decimals in the device's default locale, so 42.5 becomes
                // "42.50", or "42,50" where a comma is the decimal mark.
                totalCollection.text = String.format("%.2f", ttlCollection)
                progressIndicator.visibility = View.GONE
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext(), theme)
        // A transparent window background lets the inflated layout's white background fill the
        // dialog.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        val dialog: Dialog? = dialog
        if (dialog != null) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            // Applies the full-screen size again once the dialog has started, after super.onStart
            // has run.
            dialog.window!!.setLayout(width, height)
        }
    }

    override fun onResume() {
        super.onResume()
        // Fetches again each time the fragment resumes, so the list and total refresh when the
        // user comes back from another screen.
        retrieveCollectionAsync()
    }

    override fun sendResultValue(value: String) {

    }

    override fun sendResultValue(value: ArrayList<String>) {

    }

    override fun sendResultValue(value: HashMap<String, String>) {

    }

    /**
     * Displays the shared row list. Each card tap opens a bottom sheet in the fragment's child
     * fragment manager.
     */
    private class HeaderAdapter(list: ArrayList<HeaderArrayList>, private val context: Context, private val fragment: Fragment) : RecyclerView.Adapter<HeaderAdapter.MyViewHolder?>() {
        private var dataSet: ArrayList<HeaderArrayList> = ArrayList()

        init {
            // Keeps the caller's list reference rather than copying it, so the fragment's later
            // changes to that list reach this adapter.
            dataSet = list
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // The view holder fields are nullable, so a view id missing from the layout leaves
            // that text unset instead of crashing.
            holder.docNo?.text = dataSet[position].documentNo
            holder.docDate?.text = dataSet[position].documentDate
            holder.custCode?.text = dataSet[position].customerGlCode
            holder.custName?.text = dataSet[position].customerName
            holder.amount?.text = dataSet[position].paymentAmount
            holder.itemCard?.setOnClickListener {
                // The type check also smart-casts, which gives access to the fragment's private
                // myResultCallback from this nested class.
                if (fragment is DialogFragmentUnhandedCollection) {
                    // Wraps this row's customer in a one-element array of {"code": GL code,
                    // "name": customer name} objects for the bottom sheet.
                    val custArray = JSONArray()
                    val custObject = JSONObject()
                    custObject.put("code", dataSet[position].customerGlCode)
                    custObject.put("name", dataSet[position].customerName)
                    custArray.put(custObject)
                    // Passes the document number, the customer array text, the stored payment_data
                    // JSON text and an empty final string.
                    val dataBottomFragment = BottomFragmentCollectionView.newInstance(fragment.myResultCallback, dataSet[position].documentNo, custArray.toString(), dataSet[position].paymentData, "")
                    dataBottomFragment.show(fragment.childFragmentManager, "COLLECTION_VIEW")
                }
            }
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        /**
         * Inflates view_receipt once per holder and looks its views up in init, so binding only
         * assigns text.
         */
        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.view_receipt, parent, false)) {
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
    }

    /**
     * One payment row. paymentAmount keeps the server's text as received, and paymentData holds
     * the "payment_data" object serialized back to JSON text.
     */
    class HeaderArrayList(var documentNo: String, var documentDate: String, var customerGlCode: String, var customerName: String, var paymentAmount: String, var paymentData: String)
}
