/*
 * Shows the signed-in user's customers grouped by company, lets the user tick customers within one
 * company and passes the ticked ones to a collection-list dialog. A search tap stores the query
 * and posts it with the stored session to the server on an IO coroutine. The parsed rows are
 * swapped into one shared list on the main thread, and the adapter renders from that same list.
 * Item taps and company select-all taps change the selection flags in place and update the counter
 * on the fragment. An expired session clears the stored user and returns to the splash screen.
 */
package com.priretor.collectionapp

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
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
import com.google.android.material.progressindicator.LinearProgressIndicator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the screen state and networking, and nests the row models and the adapter that edits their
 * selection flags.
 */
class FragmentCustomerList : Fragment() {

	/**
	 * Set in onCreateView and used later from the IO coroutine to reach the main thread and show
	 * toasts.
	 */
	internal lateinit var context: Context
	internal lateinit var activity: Activity

	/**
	 * One object shared with the adapter; it is only cleared and refilled after setup, never
	 * reassigned, so the adapter keeps seeing its contents.
	 */
	private  var headerArrayList: ArrayList<HeaderArrayList> = ArrayList()

	private lateinit var progressIndicator: LinearProgressIndicator
	private lateinit var searchButton: MaterialCardView
	private lateinit var noDetailFrame: FrameLayout
	private lateinit var totalCustomerSelected: TextView
	private lateinit var selectButton: MaterialCardView
	private lateinit var customerSearch: EditText

	private lateinit var headerRecyclerView: RecyclerView
	private lateinit var headerAdapter: HeaderAdapter

	private lateinit var handlerApi: HandlerApi
	private lateinit var handlerDatabase: HandlerDatabase
	private lateinit var handlerUtilities: HandlerUtilities
	private lateinit var handlerPermission: HandlerPermission


	/**
	 * These three stay empty unless retrieveProfile finds a row marked as logged in; otherwise the
	 * request goes out with empty values.
	 */
	private var userId = ""
	private var userSession = ""
	private var companyStr = ""

	/**
	 * Last submitted search text; a non-empty value makes onResume fetch the list again.
	 */
	private var selectedArgs = ""

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		val rootView = inflater.inflate(R.layout.fragment_customer_list, null)

		context = requireContext()
		activity = requireActivity()
		handlerApi = HandlerApi(context,activity)
		handlerDatabase = HandlerDatabase(context)
		handlerUtilities = HandlerUtilities(context, activity)
		handlerPermission = HandlerPermission(context, activity)

		progressIndicator = rootView.findViewById(R.id.progress_indicator)
		noDetailFrame = rootView.findViewById(R.id.no_detail_frame)

		totalCustomerSelected = rootView.findViewById(R.id.total_customer_selected)
		// The counter starts at 0. It is updated by the adapter's selection methods and reset when
		// the list reloads.
		totalCustomerSelected.text = "0"

		customerSearch = rootView.findViewById(R.id.customer_search)

		searchButton = rootView.findViewById(R.id.search_button)
		searchButton.setOnClickListener {
			// The text is saved first so onResume can repeat the same query.
			selectedArgs = customerSearch.text.toString()
			retrieveCustomerAsync()
		}

		selectButton = rootView.findViewById(R.id.button_select)
		selectButton.setOnClickListener {
			// The click handlers only allow selections within one company, so the first selected
			// header holds every ticked customer.
			val isSelected = headerArrayList.any { it.isSelected }

			if (isSelected) {

				val tempArray = JSONArray()
				val tempHeader = headerArrayList.filter { it.isSelected  }
				val tempItem = tempHeader[0].itemArrayList.filter { it.isSelected  }

				for (it in tempItem) {
					val tempObject = JSONObject()
					tempObject.put("code",it.code)
					tempObject.put("name",it.name)
					tempArray.put(tempObject)
				}

				Log.w("SELECTED", tempArray.toString())

				// Example: company C01 with items A and B. If select-all is on, the code is C01;
				// if only B is ticked, it is B's code.
				val selectedCode = if (tempHeader[0].isSelectAll) tempHeader[0].code else tempItem[0].code

				val dataBottomFragment: DialogFragmentCollectionList = DialogFragmentCollectionList.newInstance(selectedCode,tempArray.toString())
				dataBottomFragment.show(childFragmentManager, "COLLECTION_LIST")
			} else {
				Toast.makeText(context, "Please select any customer before proceed", Toast.LENGTH_SHORT).show()
			}

		}

		// HEADER
		headerRecyclerView = rootView.findViewById(R.id.recycle_view)
		// Replaced before the adapter is built, so the adapter gets this exact list and not the
		// one created in the field initializer.
		headerArrayList = ArrayList()
		headerAdapter = HeaderAdapter(headerArrayList, context, this)

		//VERTICAL LAYOUT
		val verticalLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL,false)
		headerRecyclerView.layoutManager = verticalLayoutManager
		headerRecyclerView.itemAnimator = DefaultItemAnimator()
		headerRecyclerView.adapter = headerAdapter

		// Only loads credentials; nothing is fetched until the first search, so the list starts
		// empty.
		retrieveProfile()

		return rootView
	}

	/**
	 * Reads the first row of the user table and copies the id, token and company only when
	 * IS_LOGIN is "YES". The cursor is closed either way.
	 */
	private fun retrieveProfile() {
		val checkCursor: Cursor = handlerDatabase.getAllData("user")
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
	 * Shows the progress bar, posts the company, user, token and search text, then rebuilds the
	 * list from the response. The bar is hidden only in the final main-thread block.
	 */
	private fun retrieveCustomerAsync() {
		progressIndicator.visibility = View.VISIBLE

		val urlStr = resources.getString(R.string.api_url_main) +
				resources.getString(R.string.api_url_version) +
				resources.getString(R.string.api_url_collection) +
				"list_customers_v2.php"

		val postData = JSONObject()
		postData.put("company", companyStr)
		postData.put("user_id", userId)
		postData.put("session_token", userSession)
		postData.put("args",selectedArgs)

		// Log the request without the session token
		Log.w("JSON", JSONObject(postData, arrayOf("company", "user_id", "args")).toString())

		// Network and parsing run on the IO dispatcher inside the fragment's lifecycle scope;
		// every view change is sent back with runOnUiThread.
		lifecycleScope.launch(Dispatchers.IO) {
			// The element at index 1 is parsed as the JSON response body.
			val result = handlerApi.httpPostJson(urlStr, postData)
			val contentStr = result[1]
			// Filled off the main thread, and handed to the adapter's list on the main thread.
			val rows = ArrayList<HeaderArrayList>()

			try {

				// Expected shape: a session object with status and message, and customer_list
				// mapping each company code to a name and a list of entries holding customer_code
				// and customer_name. Example:
				// {"C01":{"name":"North","list":{"0":{"customer_code":"A","customer_name":"Ann"}}}}
				// gives one header C01 with one item A.
				val contentObject = JSONObject(contentStr)
				val sessionObject = contentObject.getJSONObject("session")

				// Any status other than "YES" is treated as an ended session.
				if (sessionObject.getString("status") == "YES") {

					val customerObject = contentObject.getJSONObject("customer_list")
					customerObject.keys().forEach { companyCode ->
						Log.w("TEST", companyCode)

						val companyObject = customerObject.optJSONObject(companyCode)
						val companyName = companyObject.optString("name")
						Log.w("TEST NAME", companyName)

						val listObject = companyObject.optJSONObject("list")
						val tempItemArrayList = java.util.ArrayList<ItemArrayList>()
						listObject.keys().forEach { itemLoop ->
							val itemObject = listObject.optJSONObject(itemLoop)
							val itemCode = itemObject.getString("customer_code")
							val itemName = itemObject.getString("customer_name")
							tempItemArrayList.add(ItemArrayList(itemCode, itemName, false))
						}
						// Each header starts with nothing selected and select-all off.
						rows.add(HeaderArrayList(companyCode, companyName, tempItemArrayList,false, false))
					}


				} else {
					// Empties every stored profile field and sets IS_LOGIN to "NO", so
					// retrieveProfile finds no logged-in user next time.
					val contentValue = ContentValues()
					contentValue.put("USERID", "")
					contentValue.put("USERNAME", "")
					contentValue.put("FULLNAME", "")
					contentValue.put("EMAIL", "")
					contentValue.put("CONTACT", "")
					contentValue.put("COMPANY", "")
					contentValue.put("BRANCH", "")
					contentValue.put("WAREHOUSE", "")
					contentValue.put("ZONE", "")
					contentValue.put("IMAGE", "")
					contentValue.put("TOKEN", "")
					contentValue.put("FIREBASE", "")
					contentValue.put("IS_LOGIN", "NO")
					handlerDatabase.updateData(contentValue, "user")


					// The message shows at once; the splash activity starts 1000 ms later and this
					// activity finishes.
					activity.runOnUiThread {
						Toast.makeText(context, sessionObject.getString("message"), Toast.LENGTH_SHORT).show()

						Handler(Looper.getMainLooper()).postDelayed({
							val intent = Intent(context, ActivitySplash::class.java)
							startActivity(intent)
							activity.finish()
						}, 1000)
					}
				}

			} catch (e: JSONException) {
				// Parse errors are only printed. Rows added before the failure stay in the list,
				// and the UI block below still runs.
				e.printStackTrace()
			}

			// UI updates run on the main thread, where the new rows replace the old ones. They
			// start with nothing selected, and so does the counter.
			activity.runOnUiThread {
				// Cleared and refilled rather than reassigned, because the adapter holds this same
				// list object.
				headerArrayList.clear()
				headerArrayList.addAll(rows)
				totalCustomerSelected.text = "0"
				Log.d("TEST", "SIZE ${headerArrayList.size}")
				// An empty result, including an ended session or a failed parse, shows the
				// no-detail frame.
				if (headerArrayList.size > 0) {
					noDetailFrame.visibility = View.GONE
				} else {
					noDetailFrame.visibility = View.VISIBLE
				}


				// The whole data set is replaced, so every row is redrawn.
				headerAdapter.notifyDataSetChanged()

				progressIndicator.visibility = View.GONE
			}
		}
	}

	override fun onResume() {
		super.onResume()

		// Runs only after a search has been made, so the first resume after creation does not
		// fetch.
		if (selectedArgs != "") {
			retrieveCustomerAsync()
		}
	}

	/**
	 * Per-company row. isSelected is true while any item is ticked, and isSelectAll is true once
	 * every item is ticked or select-all was tapped on.
	 */
	class HeaderArrayList(
		var code: String,
		var name: String,
		var itemArrayList: ArrayList<ItemArrayList>,
		var isSelected: Boolean,
		var isSelectAll: Boolean,
	)
	class ItemArrayList(
		var code: String,
		var name: String,
		var isSelected: Boolean,
	)


	/**
	 * Renders one card per company with its customers as child views, and turns taps into flag
	 * changes on the shared rows.
	 */
	private class HeaderAdapter(
		private val list: ArrayList<HeaderArrayList>,
		private val context: Context,
		private val fragment: Fragment,
	) : RecyclerView.Adapter<HeaderAdapter.MyViewHolder>() {

		/**
		 * Ends up as the same object as list, so the fragment's clear and addAll are what this
		 * adapter shows.
		 */
		private var dataSet: ArrayList<HeaderArrayList> = java.util.ArrayList()

		init {
			dataSet = list
		}

		// Create new views (invoked by the layout manager)
		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
			// Create a new view, which defines the UI of the list item
			val inflater = LayoutInflater.from(parent.context)
			return MyViewHolder(inflater, parent)
		}

		/**
		 * Nullable fields, so binding skips any view missing from the layout.
		 */
		class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
			RecyclerView.ViewHolder(inflater.inflate(R.layout.view_customer, parent, false)) {
			var name: TextView? = itemView.findViewById(R.id.customer_name)
			var code: TextView? = itemView.findViewById(R.id.customer_code)
			var selectAllButton: ImageButton? = itemView.findViewById(R.id.select_button)
			var itemHolder: LinearLayout? = itemView.findViewById(R.id.item_holder)
		}

		// Replace the contents of a view (invoked by the layout manager)
		override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
			holder.name?.text = dataSet[position].name
			holder.code?.text = dataSet[position].code

			val currentClr = if (dataSet[position].isSelectAll) {
				ContextCompat.getColor(context,R.color.primary_dark)
			} else {
				ContextCompat.getColor(context,R.color.black20)
			}

			holder.selectAllButton?.imageTintList = ColorStateList.valueOf(currentClr)

			// The listener captures the bound position; notifyItemChanged rebinds the row and sets
			// fresh listeners.
			holder.selectAllButton?.setOnClickListener {
				val isOtherSelected = checkSelected(position)

				if (!isOtherSelected) {
					setSelectAll(position)
				} else {
					Toast.makeText(context, "Cannot select from other company once a primary company is selected", Toast.LENGTH_SHORT).show()
				}
			}

			// Recycled holders keep old child views, so they are removed and all items rebuilt on
			// each bind.
			holder.itemHolder?.removeAllViews()
			val itemArrayList = dataSet[position].itemArrayList
			for (iPosition in itemArrayList.indices) {
				val itemList = itemArrayList[iPosition]

				val inflater: LayoutInflater =  fragment.layoutInflater
				// Each customer gets its own inflated child view, which is added to the item
				// holder further down.
				val customView = inflater.inflate(R.layout.view_child_customer, null)

				val itemCard = customView.findViewById<MaterialCardView>(R.id.item_card)
				val itemName = customView.findViewById<TextView>(R.id.item_customer_name)
				val itemCode = customView.findViewById<TextView>(R.id.item_customer_code)
				val itemSelected = customView.findViewById<ImageView>(R.id.item_selected)

				itemName.text = itemList.name
				itemCode.text = itemList.code

				val currentColor = if (itemList.isSelected) {
					ContextCompat.getColor(context,R.color.primary_dark)
				} else {
					ContextCompat.getColor(context,R.color.black20)
				}

				itemSelected.imageTintList = ColorStateList.valueOf(currentColor)

				// A tap toggles only this customer, and only if no other company already holds a
				// selection.
				itemCard.setOnClickListener {
					val isOtherSelected = checkSelected(position)

					if (!isOtherSelected) {
						setSelected(position, iPosition)
					} else {
						Toast.makeText(context, "Cannot select from other company once a primary company is selected", Toast.LENGTH_SHORT).show()
					}
				}

				holder.itemHolder?.addView(customView)
			}
		}

		/**
		 * Returns true when a different company has any item ticked. Example: with A selected, a
		 * tap inside B returns true and shows the toast, while a tap inside A returns false.
		 */
		private fun checkSelected(position: Int): Boolean {
			return dataSet.any { it.isSelected && it.code != dataSet[position].code }

		}

		private fun setSelected(position: Int, itemPosition: Int) {
			// Toggles the tapped customer.
			dataSet[position].itemArrayList[itemPosition].isSelected = !dataSet[position].itemArrayList[itemPosition].isSelected

			// Recomputed from all items, so unticking the last customer also clears the company
			// flag.
			dataSet[position].isSelected = dataSet[position].itemArrayList.any { it.isSelected }
			notifyItemChanged(position)


			var totalSelected = 0
			for (iPosition in dataSet[position].itemArrayList.indices) {
				if (dataSet[position].itemArrayList[iPosition].isSelected) {
					totalSelected++
				}
			}

			// Example: 3 items with 2 ticked gives false and a counter of 2. Ticking the third
			// gives true and a counter of 3.
			dataSet[position].isSelectAll = totalSelected == dataSet[position].itemArrayList.size

			// The cast smart-casts fragment so its counter can be set; this adapter is only built
			// by FragmentCustomerList with this fragment.
			fragment as FragmentCustomerList
			// Counts only this company's items, which is the total because selections cannot span
			// companies.
			fragment.totalCustomerSelected.text = totalSelected.toString()
		}

		/**
		 * Toggles select-all and sets every item to match it. Example: 3 items with 1 ticked
		 * switch to all 3 ticked and a counter of 3, and a second tap clears them back to 0. A
		 * company with no items still becomes selected, with a counter of 0.
		 */
		private fun setSelectAll(position: Int) {
			dataSet[position].isSelectAll = !dataSet[position].isSelectAll

			if (dataSet[position].isSelectAll) {
				for (iPosition in dataSet[position].itemArrayList.indices) {
					dataSet[position].itemArrayList[iPosition].isSelected = true
				}
				// Kept in step with the items so checkSelected blocks other companies while this
				// one is fully selected.
				dataSet[position].isSelected = true
			} else {
				for (iPosition in dataSet[position].itemArrayList.indices) {
					dataSet[position].itemArrayList[iPosition].isSelected = false
				}
				// With every item cleared, no selection remains in this company, so other
				// companies become selectable again.
				dataSet[position].isSelected = false
			}

			// Rebinds this company so the select-all button and every item tint show the new
			// state.
			notifyItemChanged(position)

			var totalSelected = 0
			for (iPosition in dataSet[position].itemArrayList.indices) {
				if (dataSet[position].itemArrayList[iPosition].isSelected) {
					totalSelected++
				}
			}
			// Same cast and counter update as in setSelected; the count here is all items or zero.
			fragment as FragmentCustomerList
			fragment.totalCustomerSelected.text = totalSelected.toString()
		}

		// Return the size of dataSet (invoked by the layout manager)
		override fun getItemCount() = dataSet.size
	}
}
