/*
 * Settings screen for choosing a Bluetooth printer and a paper size, both stored in the "setting"
 * table. onCreateView creates the handlers and loads the logged-in user row and the stored
 * setting. It then calls setup, which fills the two dropdowns and preselects the stored values
 * when they match an entry. Printer names come from bonded Bluetooth devices. If Bluetooth is off,
 * an enable request is launched; on Android 12+ a missing permission is requested, and the grant
 * callback runs setup again. Save writes the current text of both fields back to the table.
 */
package com.priretor.collectionapp

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.priretor.collectionapp.classes.HandlerApi
import com.priretor.collectionapp.classes.HandlerDatabase
import com.priretor.collectionapp.classes.HandlerPermission
import com.priretor.collectionapp.classes.HandlerUtilities
import com.google.android.material.textfield.MaterialAutoCompleteTextView

class FragmentSetting : Fragment() {
    /**
     * Set at the start of onCreateView; reading either before then throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity

    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerPermission: HandlerPermission
    private lateinit var handlerDatabase: HandlerDatabase

    private lateinit var printerName: MaterialAutoCompleteTextView
    private lateinit var paperSize: MaterialAutoCompleteTextView
    private lateinit var btnSave: Button

    /**
     * Filled by retrieveProfile only when the stored user row is marked logged in; otherwise these
     * stay empty.
     */
    private var userId: String = ""
    private var userSession: String = ""
    private var companyStr: String = ""
    /**
     * Stored choices loaded by retrieveSetting; setup compares dropdown entries against them to
     * preselect one.
     */
    private var printerNameStr: String = ""
    private var paperSizeStr: String = ""

    /**
     * Taken from BluetoothManager in setup; it is null on a device without Bluetooth.
     */
    var mBluetoothAdapter: BluetoothAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_setting, null)

        context = requireContext()
        activity = requireActivity()

        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerUtilities = HandlerUtilities(context, activity)
        handlerPermission = HandlerPermission(context, activity)

        printerName = view.findViewById(R.id.printer_name)
        paperSize = view.findViewById(R.id.paper_size)
        btnSave = view.findViewById(R.id.save_button)

        btnSave.setOnClickListener {
            save()
        }

        // retrieveSetting must run before setup, because setup matches entries against
        // printerNameStr and paperSizeStr.
        retrieveProfile()
        retrieveSetting()
        setup()

        return view
    }

    private fun retrieveProfile() {
        val checkCursor = handlerDatabase.getAllData("user")

        // Only the first user row is read, and its values are taken only when IS_LOGIN is exactly
        // "YES".
        if (checkCursor.count > 0) {
            if(checkCursor.moveToFirst()) {
                if(checkCursor.getString(checkCursor.getColumnIndexOrThrow("IS_LOGIN")) == "YES") {
                    userId = checkCursor.getString(checkCursor.getColumnIndexOrThrow("USERID"))
                    userSession = checkCursor.getString(checkCursor.getColumnIndexOrThrow("TOKEN"))
                    companyStr = checkCursor.getString(checkCursor.getColumnIndexOrThrow("COMPANY"))
                }
            }
        }
        checkCursor.close()
    }

    private fun retrieveSetting() {
        val checkCursor = handlerDatabase.getAllData("setting")

        // Only the first setting row is used; an empty table leaves both strings empty, so nothing
        // is preselected.
        if (checkCursor.count > 0) {
            if(checkCursor.moveToFirst()) {
                printerNameStr = checkCursor.getString(checkCursor.getColumnIndexOrThrow("PRINTER_NAME"))
                paperSizeStr = checkCursor.getString(checkCursor.getColumnIndexOrThrow("PAPER_SIZE"))
            }
        }
        checkCursor.close()
    }

    private fun setup() {
        val paperSizeArray = resources.getStringArray(R.array.paper_arrays)
        val paperSizeList = paperSizeArray.toList()

        val adapter = ArrayAdapter(
            context,
            android.R.layout.simple_list_item_1,
            paperSizeList
        )

        paperSize.setAdapter(adapter)

        // -1 means no match. For example, a stored size that is not in paper_arrays leaves the
        // field blank.
        var paperCurrPos: Int = -1
        for (i in paperSizeList.indices) {
            if (paperSizeList[i] == paperSizeStr) {
                paperCurrPos = i
                break
            }
        }

        if (paperCurrPos != -1) {
            // Passing false sets the text without filtering, so the dropdown does not open on
            // load.
            paperSize.setText(paperSize.adapter.getItem(paperCurrPos).toString(), false)
        }

        // This list stays empty when Bluetooth is off or when an exception is caught, and the
        // printer field then offers no entries.
        var bluetoothPrinterList: ArrayList<String> = ArrayList()
        var selectedPrinterNamePosition: Int = -1

        try {
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            mBluetoothAdapter = bluetoothManager.adapter

            if (mBluetoothAdapter == null) {
                Log.d("BT", "No Adapter")
            }

            if (mBluetoothAdapter!!.isEnabled == false) {
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                // The result callback only logs, so the printer list is not refilled during this
                // pass.
                activityResultLauncher.launch(enableBtIntent)
                Log.d("BT", "Bluetooth Not Enabled")
            } else {
                // From Android 12, reading bonded devices and their names needs BLUETOOTH_CONNECT.
                // Without it, the permission is asked for and the return skips attaching any
                // adapter to the printer field until it is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(
                            context,
                            Manifest.permission.BLUETOOTH_CONNECT
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        permissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
                        return
                    }
                }

                val pairedDevices = mBluetoothAdapter!!.bondedDevices
                Log.d("BT", "Device Found " + pairedDevices.size)

                if (pairedDevices.isNotEmpty()) {
                    var index = 0
                    // The counter follows the set's iteration order, the same order names are
                    // added to the list, so position indexes the matching adapter item. For
                    // example, a match on the third device gives position 2. With duplicate names,
                    // the last match wins.
                    for (device in pairedDevices) {
                        val position = index++
                        Log.d("BT", "Device " + device.name)
                        Log.d("BT", "Selected Device $printerNameStr")

                        bluetoothPrinterList.add(device.name)

                        if (device.name == printerNameStr) {
                            selectedPrinterNamePosition = position
                        }
                    }
                }

                Log.d("BT", "Device Found")
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val bluetoothAdapter = ArrayAdapter(
            context,
            android.R.layout.simple_list_item_1,
            bluetoothPrinterList
        )

        printerName.setAdapter(bluetoothAdapter)

        // Preselection uses the adapter item at the matched index, again without filtering.
        if (selectedPrinterNamePosition != -1) {
            printerName.setText(printerName.adapter.getItem(selectedPrinterNamePosition).toString(), false)
        }
    }

    private fun save() {
        val contentValues = ContentValues()

        // The raw field text is saved, including an empty string when nothing was chosen.
        contentValues.put("PRINTER_NAME", printerName.text.toString())
        contentValues.put("PAPER_SIZE", paperSize.text.toString())

        // Both columns go to HandlerDatabase.updateData for the setting table; the toast shows
        // whatever that call did.
        handlerDatabase.updateData(contentValues, "setting")

        Toast.makeText(context, "Setting saved", Toast.LENGTH_SHORT).show()
    }

    /**
     * Registered in a property initializer, so registration happens during fragment construction,
     * before the fragment is created, as registerForActivityResult requires.
     */
    @Suppress("DEPRECATION")
    var activityResultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            Log.e("Activity result", "OK")
        }
    }

    // Once BLUETOOTH_CONNECT is granted, the paired printers are listed.
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) setup()
    }
}
