/*
 * Inflates the customer layout and, during creation, copies the logged-in user's id, token and
 * company from the local "user" table into string fields. The handlers are created from the
 * fragment's context and activity before retrieveProfile runs, because that method reads through
 * handlerDatabase. If no row qualifies, the three fields keep their empty-string defaults.
 */
package com.priretor.collectionapp

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.priretor.collectionapp.classes.HandlerApi
import com.priretor.collectionapp.classes.HandlerDatabase
import com.priretor.collectionapp.classes.HandlerPermission
import com.priretor.collectionapp.classes.HandlerUtilities

class ChildFragmentCustomerGroup : Fragment() {

    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerPermission: HandlerPermission
    internal lateinit var context: Context
    internal lateinit var activity: Activity
    private var userId: String = ""
    private var userSession: String = ""
    private var companyStr: String = ""
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.child_fragment_customer, null)
        context = requireContext()
        activity = requireActivity()
        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerUtilities = HandlerUtilities(context, activity)
        handlerPermission = HandlerPermission(context, activity)
        retrieveProfile()
        return view
    }

    private fun retrieveProfile() {
        val checkData = handlerDatabase.getAllData("user")
        // Only the first row of the cursor is read. An empty table skips it, and the fields stay
        // empty.
        if (checkData.count > 0 && checkData.moveToFirst()) {
            // The value must equal "YES" exactly. getColumnIndexOrThrow throws
            // IllegalArgumentException when a named column is absent.
            if (checkData.getString(checkData.getColumnIndexOrThrow("IS_LOGIN")) == "YES") {
                userId = checkData.getString(checkData.getColumnIndexOrThrow("USERID"))
                userSession = checkData.getString(checkData.getColumnIndexOrThrow("TOKEN"))
                companyStr = checkData.getString(checkData.getColumnIndexOrThrow("COMPANY"))
            }
        }
        // The cursor is closed whether or not a logged-in row was found.
        checkData.close()

    }


}
