/*
 * Builds a collection receipt and sends it to a paired Bluetooth printer. Construction reads the
 * printer name and paper size from the "setting" table and picks one of two sets of integer column
 * widths from resources. It also loads the logged-in user's name, the company detail, and the
 * payment-mode and bank code-to-name maps from JSON files, then looks for a bonded device whose
 * name matches the stored printer name. initPrint is the entry point: it reuses a connected
 * socket, or closes and reopens one, and then print builds an ordered list of byte chunks and
 * writes them to the socket's output stream. The wrap and pad helpers size text either by GB18030
 * byte count or by character count so it fits those column widths.
 */
package com.priretor.collectionapp.print

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import com.priretor.collectionapp.R
import com.priretor.collectionapp.classes.HandlerDatabase
import com.priretor.collectionapp.classes.HandlerFiles
import com.priretor.collectionapp.classes.HandlerPermission
import com.priretor.collectionapp.classes.HandlerPhoto
import com.priretor.collectionapp.classes.Utils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Holds at most one Bluetooth socket and output stream at a time. The connection fields are shared
 * by findBluetooth, openBluetooth, closeBluetooth and print, so those methods must run in the
 * order initPrint uses.
 */
class PReceipt
(private var thisContext: Context, private var thisActivity: Activity) {
    private var handlerDatabase: HandlerDatabase = HandlerDatabase(thisContext)
    private var handlerPermission: HandlerPermission = HandlerPermission(thisContext, thisActivity)
    private var handlerFiles: HandlerFiles = HandlerFiles(thisContext, thisActivity)
    private var handlerPhotos: HandlerPhoto = HandlerPhoto(thisContext, thisActivity)
    // Filled by findBluetooth from the system BluetoothManager, and stays null if the
    // BLUETOOTH_CONNECT check returns early.
    var mBluetoothAdapter: BluetoothAdapter? = null
    // Set by openBluetooth and closed by closeBluetooth. closeBluetooth does not reset it to null,
    // so after a close initPrint finds a non-null, disconnected socket and takes the reconnect
    // branch.
    var mmSocket: BluetoothSocket? = null
    // The first bonded device whose name equals printerNameStr. openBluetooth calls findBluetooth
    // again while this is still null.
    var mmDevice: BluetoothDevice? = null
    // Assigned only after connect() returns on the first or the fallback socket. print writes
    // nothing while this is null.
    var mmOutputStream: OutputStream? = null
    var mmInputStream: InputStream? = null

    // Single-byte arrays added to the print list as raw bytes, so they skip the GB18030 encoding
    // that every text chunk goes through.
    var bytes_1B = byteArrayOf(0x1B)
    var bytes_01 = byteArrayOf(0x01)
    var bytes_39 = byteArrayOf(0x39)
    var bytes_00 = byteArrayOf(0x00)
    var bytes_08 = byteArrayOf(0x08)
    var bytes_09 = byteArrayOf(0x09)
    var bytes_18 = byteArrayOf(0x18)
    var bytes_19 = byteArrayOf(0x19)
    var bytes_1D = byteArrayOf(0x1D)
    var bytes_56 = byteArrayOf(0x56)
    // Filled in init with printer_full_length dashes and printed as the rule above and below the
    // document list.
    private var separate_line: String = ""
    // Both strings stay empty when the "setting" table has no first row.
    private var printerNameStr: String = ""
    private var paperSizeStr: String = ""
    private var companyNameStr: String = ""
    private var registrationNoStr: String = ""
    private var userFullname: String = ""

    // Both maps come from code/name pairs in the GENERAL JSON files. A lookup for a code that is
    // not present returns null.
    private val bankList = HashMap<String, String>()
    private val paymentList = HashMap<String,String>()

    // Column widths read from integer resources in init. The _1 pair sizes the label and value of
    // the header rows, and the _2 pair sizes the description and amount columns.
    private var printer_full_length = 0
    private var margin_left_1 = 0
    private var margin_right_1 = 0
    private var margin_left_2 = 0
    private var margin_right_2 = 0
    private var margin_left_3 = 0
    private var margin_center_3 = 0
    private var margin_right_3 = 0
    private var margin_left_4 = 0
    private var margin_center_4 = 0
    private var margin_right_4 = 0

    // The order of steps matters. Paper size must be known before the widths are chosen, the
    // widths before the separator is built, and printerNameStr before findBluetooth runs at the
    // end.
    init {
        //printer settings
        val settingCursor = handlerDatabase.getAllData("setting")
        // Only the first row of the "setting" table is used.
        if (settingCursor != null && settingCursor.moveToFirst()) {
            printerNameStr =
                settingCursor.getString(settingCursor.getColumnIndexOrThrow("PRINTER_NAME"))
            paperSizeStr =
                settingCursor.getString(settingCursor.getColumnIndexOrThrow("PAPER_SIZE"))
        }
        settingCursor.close()

        // Only the exact string "58MM" selects the a_ resources. Any other value, including the
        // empty default, selects the b_ set.
        if (paperSizeStr == "58MM") {
            printer_full_length = thisContext.resources.getInteger(R.integer.a_printer_full_length)
            margin_left_1 = thisContext.resources.getInteger(R.integer.a_margin_left_1)
            margin_right_1 = thisContext.resources.getInteger(R.integer.a_margin_right_1)
            margin_left_2 = thisContext.resources.getInteger(R.integer.a_margin_left_2)
            margin_right_2 = thisContext.resources.getInteger(R.integer.a_margin_right_2)
            margin_left_3 = thisContext.resources.getInteger(R.integer.a_margin_left_3)
            margin_center_3 = thisContext.resources.getInteger(R.integer.a_margin_left_3)
            margin_right_3 = thisContext.resources.getInteger(R.integer.a_margin_right_3)
            margin_left_4 = thisContext.resources.getInteger(R.integer.a_margin_left_4)
            margin_center_4 = thisContext.resources.getInteger(R.integer.a_margin_left_4)
            margin_right_4 = thisContext.resources.getInteger(R.integer.a_margin_right_4)
        } else {
            printer_full_length = thisContext.resources.getInteger(R.integer.b_printer_full_length)
            margin_left_1 = thisContext.resources.getInteger(R.integer.b_margin_left_1)
            margin_right_1 = thisContext.resources.getInteger(R.integer.b_margin_right_1)
            margin_left_2 = thisContext.resources.getInteger(R.integer.b_margin_left_2)
            margin_right_2 = thisContext.resources.getInteger(R.integer.b_margin_right_2)
            margin_left_3 = thisContext.resources.getInteger(R.integer.b_margin_left_3)
            margin_center_3 = thisContext.resources.getInteger(R.integer.b_margin_left_3)
            margin_right_3 = thisContext.resources.getInteger(R.integer.b_margin_right_3)
            margin_left_4 = thisContext.resources.getInteger(R.integer.b_margin_left_4)
            margin_center_4 = thisContext.resources.getInteger(R.integer.b_margin_left_4)
            margin_right_4 = thisContext.resources.getInteger(R.integer.b_margin_right_4)
        }

        // For example, a printer_full_length of 32 gives a string of 32 dashes. A value of 0 or
        // less leaves it empty.
        for (i in 1..printer_full_length) {
            separate_line += "-"
        }

        //get user
        val checkCursor = handlerDatabase.getAllData("user")
        // Only the first "user" row is checked. If its IS_LOGIN is not exactly "YES", userFullname
        // stays empty and the collector line under the signature prints blank.
        if (checkCursor.count > 0) {
            if (checkCursor.moveToFirst()) {
                if (checkCursor.getString(checkCursor.getColumnIndexOrThrow("IS_LOGIN")) == "YES") {
                    userFullname =
                        checkCursor.getString(checkCursor.getColumnIndexOrThrow("FULLNAME"))
                }
            }
        }
        checkCursor.close()
        //company detail
        val companyDetailStr = handlerFiles.readFile("GENERAL", "company_detail.json")
        // Only the getString calls are inside the try. A file that cannot be parsed makes this
        // constructor throw JSONException out of PReceipt's construction.
        val companyDetailObject = JSONObject(companyDetailStr)
        try {
            companyNameStr = companyDetailObject.getString("name")
            registrationNoStr = companyDetailObject.getString("registration_no")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // HashMap.put replaces earlier entries, so if a code appears twice, the name from the
        // later element wins.
        paymentList.clear()
        val paymentModeStr = handlerFiles.readFile("GENERAL", "payment_mode.json")
        val paymentModeArray = JSONArray(paymentModeStr)
        for (i in 0 until paymentModeArray.length()) {
            val paymentModeObject = paymentModeArray.getJSONObject(i)
            // getString throws JSONException when "code" or "name" is missing, and nothing in init
            // catches that here.
            paymentList.put(paymentModeObject.getString("code"),paymentModeObject.getString("name"))
        }

        bankList.clear()
        val bankStr = handlerFiles.readFile("GENERAL", "bank.json")
        val bankArray = JSONArray(bankStr)
        for (i in 0 until bankArray.length()) {
            val bankObject = bankArray.getJSONObject(i)
            bankList.put(bankObject.getString("code"),bankObject.getString("name"))
        }

        //FIND PRINTER
        findBluetooth()
    }

    // Resolves mmBluetoothAdapter and mmDevice. On API 31 and above without BLUETOOTH_CONNECT, it
    // asks for permissions with request code 42 and returns with mmDevice unset. Any exception is
    // printed and swallowed, so callers only see the effect through mmDevice.
    private fun findBluetooth() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(
                        thisContext,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    handlerPermission.getAllNeededPermission(42)
                    return
                }
            }
            val bluetoothManager =
                thisContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            mBluetoothAdapter = bluetoothManager.adapter
            if (mBluetoothAdapter == null) {
                Log.d("BT", "No Adapter")
            }
            // The enable request is fired without waiting for the result, so bondedDevices is read
            // right after, while the adapter may still be off.
            if (!mBluetoothAdapter!!.isEnabled) {
                val enableBluetooth = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                thisActivity.startActivity(enableBluetooth)
                Log.d("BT", "Bluetooth Not Enabled")
            }
            val pairedDevices = mBluetoothAdapter!!.bondedDevices
            if (pairedDevices.size > 0) {
                for (device in pairedDevices) {
                    Log.d("BT", "Finding Device..." + device.name)
                    // The match is by exact name, and the break keeps the first match when several
                    // bonded devices share a name.
                    if (device.name == printerNameStr) {
                        mmDevice = device
                        Log.d("BT", "Device Selected")
                        break
                    }
                }
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Public entry point. It takes the customer list as a JSON array string and the receipt data
    // as a JSON object string, plus an encoded signature that may be empty. A null socket and a
    // disconnected socket take the same close, open and print steps, so print runs even if the
    // reconnect failed. In that case print does nothing when mmOutputStream is null.
    fun initPrint(documentNo: String, customerDetail: String, dataStr: String, signatureStr: String) {
        try {
            if (mmSocket != null) {
                // An already connected socket is reused without reopening, so consecutive receipts
                // share one connection.
                if (mmSocket!!.isConnected) {
                    Log.d("BT", "Connected")
                    print(documentNo, customerDetail, dataStr, signatureStr)
                } else {
                    Log.d("BT", "Disconnected, re-connect")
                    closeBluetooth()
                    openBluetooth()
                    print(documentNo, customerDetail, dataStr, signatureStr)
                }
            } else {
                Log.d("BT", "Disconnected, re-connect")
                closeBluetooth()
                openBluetooth()
                print(documentNo, customerDetail, dataStr, signatureStr)
            }

        } catch (ex: IOException) {
            ex.printStackTrace()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    // Opens an RFCOMM socket to mmDevice and sets mmOutputStream. It first tries the
    // service-record socket for the UUID below and, if connect throws IOException, tries the
    // fallback channel socket. Failures are logged and swallowed, so the outcome is visible only
    // through mmSocket and mmOutputStream.
    private fun openBluetooth() {
        if (mmDevice == null) {
            findBluetooth()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(
                    thisContext,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // On API 31 and above without the permission, nothing is opened, and print later
                // finds mmOutputStream as it was left.
                handlerPermission.getAllNeededPermission(42)
                return
            }
        }
        try {
            Log.d("BT", "Trying Connection")
            val uuid =
                UUID.fromString("00001101-0000-1000-8000-00805f9b34fb") //Standard SerialPortService ID
            // Cleared first so that a failed create leaves it null. The mmSocket!! in the connect
            // step then throws NullPointerException, which the outer catch handles.
            mmSocket = null
            //create socket
            try {
                Log.d("BT", "trying connect...")
                mmSocket = mmDevice!!.createRfcommSocketToServiceRecord(uuid)
            } catch (e: Exception) {
                Log.e("BT", "Error creating socket")
            }

            //try connect
            try {
                // connect() blocks the calling thread until the link is made or fails.
                mmSocket!!.connect()
                mmOutputStream = mmSocket!!.outputStream
                Log.d("BT", "Connected")
            } catch (e: IOException) {
                Log.d("BT", e.message!!)
                try {
                    Log.d("BT", "trying fallback...")
                    // The first socket is closed before it is replaced.
                    runCatching { mmSocket?.close() }
                    // Looks up createRfcommSocket(int) on the device's class by reflection and
                    // invokes it with channel 1, for the case where the service-record socket
                    // cannot connect.
                    val m = mmDevice!!.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                    mmSocket = m.invoke(mmDevice, 1) as BluetoothSocket?
                    mmSocket!!.connect()
                    mmOutputStream = mmSocket!!.outputStream
                    Log.d("BT", "Connection Established")
                    Log.d("BT", "Device Socket Established")
                } catch (e2: java.lang.Exception) {
                    Log.e("", "Couldn't establish Bluetooth connection!")
                }
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
            Log.d("BT", "Fail open Device Socket", e)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            Log.d("BT", "Fail open Device Socket", e)
        }
    }

    // Closes the stream and then the socket, swallowing any exception. Neither field is reset, and
    // the adapter and device are kept, so openBluetooth can reconnect without searching again.
    private fun closeBluetooth() {
        try {
            if (mmSocket != null) {
                Log.d("BT", "Device Closing Bluetooth Socket")
                Log.d("BT", "SocketStatus: " + mmSocket!!.isConnected)
                // No stream is set when both connection attempts failed; the socket is closed anyway.
                mmOutputStream?.close()
                mmSocket!!.close()
                Log.d("BT", "SocketStatus: " + mmSocket!!.isConnected)
                Log.d("BT", "Device Closed Bluetooth Socket")
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    // Builds the whole receipt in memory as a list of byte chunks before writing anything. A JSON
    // or parse error while building therefore sends nothing. An exception during the writes leaves
    // a partial print, and both catches close the connection so the next initPrint reconnects.
    private fun print(documentNo: String, customerDetail: String, dataStr: String, signatureStr: String) {
        try {
            if (mmOutputStream != null) {
                var print_row_list = java.util.ArrayList<ByteArray>()
                // GB18030 is the charset for every text chunk, and the same charset is used to
                // measure widths in the wrap helpers, so byte counts match what is sent.
                val charset = Charset.forName("GB18030")

                Log.d("BT", "Device Printing Started")

                //==========HEAD================
                //CENTER
                print_row_list.add(bytes_1B)
                // Each style change is written as three chunks: the escape byte, one ASCII letter
                // encoded as text, and a one-byte parameter.
                print_row_list.add("a".toByteArray(charset))
                print_row_list.add(bytes_01)
                //BIG (2) & BOLD
                print_row_list.add(bytes_1B)
                print_row_list.add("!".toByteArray(charset))
                print_row_list.add(bytes_19)

                //COMPANY NAME
                val companyName = this.wrapStringUnicode(
                    companyNameStr, "\n",
                    printer_full_length - 8
                )
                val companyNameArr =
                    companyName.split("\n").toMutableList()
                for (companyLine in companyNameArr) {
                    print_row_list.add(companyLine.toByteArray(charset))
                    print_row_list.add("\n".toByteArray(charset))
                }
                //COMPANY REG
                print_row_list.add(bytes_1B)
                print_row_list.add("!".toByteArray(charset))
                print_row_list.add(bytes_00)
                // The registration number is printed as one line with no wrapping.
                print_row_list.add(registrationNoStr.toByteArray(charset))
                print_row_list.add("\n".toByteArray(charset))


                //TITLE
                print_row_list.add("\n".toByteArray(charset))
                print_row_list.add(bytes_1B)
                print_row_list.add("!".toByteArray(charset))
                print_row_list.add(bytes_19)
                print_row_list.add("Mobile Receipt".toByteArray(charset))
                print_row_list.add("\n".toByteArray(charset))
                print_row_list.add("\n".toByteArray(charset))

                //Customer
                print_row_list.add(bytes_1B)
                print_row_list.add("a".toByteArray(charset))
                print_row_list.add(bytes_00)
                print_row_list.add(bytes_1B)
                print_row_list.add("!".toByteArray(charset))
                print_row_list.add(bytes_00)
                print_row_list.add("Received From".toByteArray(charset))
                print_row_list.add("\n".toByteArray(charset))
                print_row_list.add(bytes_1B)
                print_row_list.add("!".toByteArray(charset))
                print_row_list.add(bytes_19)

                //JSON data
                val dataObject = JSONObject(dataStr)
                // dataStr must hold ledger_selection, payment_mode, customer_gl_code,
                // document_date and payment_amount. A missing key throws JSONException, which is
                // caught below, and nothing is printed.
                val ledgerSelection = dataObject.getJSONArray("ledger_selection")
                val paymentMode = dataObject.getJSONArray("payment_mode")

                //CUSTOMER NAME
                val mainGlCode = dataObject.getString("customer_gl_code")
                // The name comes from the first customer whose code equals customer_gl_code. With
                // no match it stays empty, and wrapping "" gives one empty line.
                var customerNameStr = ""
                val customerJson = JSONArray(customerDetail)
                for (i in 0 until customerJson.length()) {
                    val customerObject = customerJson.getJSONObject(i)
                    if (customerObject.getString("code") == mainGlCode) {
                        customerNameStr = customerObject.getString("name")
                        break
                    }
                }
                val tempCustomerName = this.wrapStringUnicode(
                    customerNameStr,
                    "\n",
                    printer_full_length
                )
                val customerNameArr =
                    tempCustomerName.split("\n").toMutableList()
                for (customerLine in customerNameArr) {
                    print_row_list.add(customerLine.toByteArray(charset))
                    print_row_list.add("\n".toByteArray(charset))
                }
                //RESET
                print_row_list.add(bytes_1B)
                print_row_list.add("!".toByteArray(charset))
                print_row_list.add(bytes_00)
                print_row_list.add("\n".toByteArray(charset))

                //BIG HEIGHT
                print_row_list.add(bytes_1B)
                print_row_list.add("a".toByteArray(charset))
                print_row_list.add(bytes_00)
                print_row_list.add(bytes_1B)
                print_row_list.add("!".toByteArray(charset))
                print_row_list.add(bytes_09)

                //DOCUMENT NO
                val docNoLabel = padRight("Doc No", margin_left_1)
                print_row_list.add(docNoLabel.toByteArray(charset))
                val docNoValue = padRight(": $documentNo", margin_right_1)
                print_row_list.add(docNoValue.toByteArray(charset))
                print_row_list.add("\n".toByteArray(charset))

                //DOCUMENT DATE
                val documentDate = dataObject.getString("document_date")
                val docDateLabel = padRight("Doc Date", margin_left_1)
                print_row_list.add(docDateLabel.toByteArray(charset))
                val docDateValue = padRight(": $documentDate", margin_right_1)
                print_row_list.add(docDateValue.toByteArray(charset))
                print_row_list.add("\n".toByteArray(charset))

                //PAYMENT AMT
                var toPayAmount = 0.0f
                for (i in 0 until ledgerSelection.length()) {
                    val templedger = ledgerSelection.getJSONObject(i)
                    val isCredit = templedger.getString("credit").toFloat() > 0.0
                    if (isCredit) {
                        toPayAmount -= templedger.getString("to_pay").toFloat()
                    } else
                        toPayAmount += templedger.getString("to_pay").toFloat()
                }

                //SETTLEMENT AMOUNT
                val docAmtLabel = padRight("Doc Amt", margin_left_1)
                print_row_list.add(docAmtLabel.toByteArray(charset))
                // Kotlin's String.format uses the default locale, so the decimal separator follows
                // the device settings. The total is a Float, so it carries Float rounding.
                val formattedAmount = "%.2f".format(toPayAmount)
                val docAmtValue = padRight(": $formattedAmount", margin_right_1)
                print_row_list.add(docAmtValue.toByteArray(charset))
                print_row_list.add("\n".toByteArray(charset))

                //PAYMENT
                val paymentAmount = dataObject.getString("payment_amount")
                val paidAmtLabel = padRight("Paid Amt", margin_left_1)
                print_row_list.add(paidAmtLabel.toByteArray(charset))
                val paidAmtValue = padRight(": $paymentAmount", margin_right_1)
                print_row_list.add(paidAmtValue.toByteArray(charset))
                print_row_list.add("\n".toByteArray(charset))
                print_row_list.add("\n".toByteArray(charset))

                //CENTER
                print_row_list.add(bytes_1B)
                print_row_list.add("a".toByteArray(charset))
                print_row_list.add(bytes_01)
                //BIG HEIGHT
                print_row_list.add(bytes_1B)
                print_row_list.add("!".toByteArray(charset))
                print_row_list.add(bytes_09)

                print_row_list.add("Payment List".toByteArray(charset))
                print_row_list.add("\n".toByteArray(charset))

                //LEFT
                print_row_list.add(bytes_1B)
                print_row_list.add("a".toByteArray(charset))
                print_row_list.add(bytes_00)
                //NORMAL
                print_row_list.add(bytes_1B)
                print_row_list.add("!".toByteArray(charset))
                print_row_list.add(bytes_00)

                for (i in 0 until paymentMode.length()) {
                    val tempMode = paymentMode.getJSONObject(i)

                    // An unknown mode code gives null from the map, and toString() turns that into
                    // the text "null".
                    val modeLabel = padRight(paymentList[tempMode.getString("mode")].toString(), margin_left_2)
                    print_row_list.add(modeLabel.toByteArray(charset))
                    // The amount is right-aligned in margin_right_2 characters, next to the mode
                    // name padded to margin_left_2.
                    val amountValue = padLeft(tempMode.getString("amount"), margin_right_2)
                    print_row_list.add(amountValue.toByteArray(charset))
                    print_row_list.add("\n".toByteArray(charset))

                    // Each payment entry must have "bank", "cheque_no" and "reference_no" keys. An
                    // empty value skips that sub-line, and a missing key throws.
                    val bk = tempMode.getString("bank")
                    if (bk != "") {
                        // A bank code not found in bankList is concatenated as "null".
                        var bkStr = "Bank: "+bankList[tempMode.getString("bank")]
                        // Wrapped by GB18030 bytes to margin_left_2, then each piece is padded by
                        // characters to the same width.
                        bkStr = this.wrapStringUnicode(bkStr, "\n", margin_left_2)
                        val bkArr = bkStr.split("\n").toMutableList()
                        for (bkLine in bkArr) {
                            val bkPadded = padRight(bkLine, margin_left_2)
                            print_row_list.add(bkPadded.toByteArray(charset))
                            print_row_list.add("\n".toByteArray(charset))
                        }
                    }

                    val chq = tempMode.getString("cheque_no")
                    if (chq != "") {
                        // Gives, for example, "Cheque: 123456(2020-01-31)" when cheque_no is
                        // 123456 and cheque_date is 2020-01-31.
                        var chqStr = "Cheque: "+chq+"("+tempMode.getString("cheque_date")+")"
                        chqStr = this.wrapStringUnicode(chqStr, "\n", margin_left_2)
                        val chqArr = chqStr.split("\n").toMutableList()
                        for (chqLine in chqArr) {
                            val chqPadded = padRight(chqLine, margin_left_2)
                            print_row_list.add(chqPadded.toByteArray(charset))
                            print_row_list.add("\n".toByteArray(charset))
                        }
                    }

                    val ref = tempMode.getString("reference_no")
                    if (ref != "") {
                        var refStr = "Ref: "+ref
                        refStr = this.wrapStringUnicode(refStr, "\n", margin_left_2)
                        val refArr = refStr.split("\n").toMutableList()
                        for (refLine in refArr) {
                            val refPadded = padRight(refLine, margin_left_2)
                            print_row_list.add(refPadded.toByteArray(charset))
                            print_row_list.add("\n".toByteArray(charset))
                        }
                    }

                    print_row_list.add("\n".toByteArray(charset))
                }
                print_row_list.add("\n".toByteArray(charset))


                //CENTER
                print_row_list.add(bytes_1B)
                print_row_list.add("a".toByteArray(charset))
                print_row_list.add(bytes_01)

                //BIG HEIGHT
                print_row_list.add(bytes_1B)
                print_row_list.add("!".toByteArray(charset))
                print_row_list.add(bytes_09)

                print_row_list.add("Document List".toByteArray(charset))
                print_row_list.add("\n".toByteArray(charset))

                //LEFT
                print_row_list.add(bytes_1B)
                print_row_list.add("a".toByteArray(charset))
                print_row_list.add(bytes_00)
                //NORMAL
                print_row_list.add(bytes_1B)
                print_row_list.add("!".toByteArray(charset))
                print_row_list.add(bytes_00)

                //SEPARATOR LINE
                print_row_list.add(separate_line.toByteArray(charset))
                print_row_list.add("\n".toByteArray(charset))

                //HEADER
                val descLabel = padRight("Description", margin_left_2)
                print_row_list.add(descLabel.toByteArray(charset))

                val amountLabel = padLeft("Amount", margin_right_2)
                print_row_list.add(amountLabel.toByteArray(charset))
                print_row_list.add("\n".toByteArray(charset))

                //SEPARATOR LINE
                print_row_list.add(separate_line.toByteArray(charset))
                print_row_list.add("\n".toByteArray(charset))

                for (i in 0 until ledgerSelection.length()) {
                    val templedger = ledgerSelection.getJSONObject(i)

                    // A minus sign is added only when debit is not positive and credit is
                    // positive. For example, debit "0", credit "50" and to_pay "50" print "-50".
                    // Rows with both values at zero print unsigned.
                    var md: String
                    if (templedger.getString("debit").toFloat() > 0.0f) {
                        md = ""
                    } else if (templedger.getString("credit").toFloat() > 0.0f)
                    {
                        md = "-"
                    }
                    else
                    {
                        md = ""
                    }

                    //DESCRIPTION
                    val descriptionStr = templedger.getString("document_no")
                    val descriptionStr1 = this.wrapStringUnicode(
                        descriptionStr,
                        "\n",
                        margin_left_2
                    )
                    val descriptionArr =
                        descriptionStr1.split("\n").toMutableList()
                    // The amount is printed only on the first wrapped line of the document number.
                    // Later lines hold only the padded description.
                    for (k in descriptionArr.indices) {
                        val descPadded = padRight(descriptionArr[k], margin_left_2)
                        print_row_list.add(descPadded.toByteArray(charset))
                        if (k == 0) {
                            val amountPadded = padLeft(md + templedger.getString("to_pay"), margin_right_2)
                            print_row_list.add(amountPadded.toByteArray(charset))
                        }
                        print_row_list.add("\n".toByteArray(charset))
                    }
                    print_row_list.add("\n".toByteArray(charset))
                }


                //SEPARATOR LINE
                print_row_list.add(bytes_1B)
                print_row_list.add("!".toByteArray(charset))
                print_row_list.add(bytes_00)

                print_row_list.add(separate_line.toByteArray(charset))
                print_row_list.add("\n".toByteArray(charset))
                //END DOCUMENT LIST

                //SIGNATURE
                print_row_list.add("\n".toByteArray(charset))
                print_row_list.add("Collector:".toByteArray(charset))
                print_row_list.add("\n".toByteArray(charset))

                //decode signature and print
                if (signatureStr != "") {
                    val bitmap = handlerPhotos.convertStringToBitmap(signatureStr)
                    val resizedBitmap = bitmap?.let {
                        Bitmap.createScaledBitmap(
                            it, 200, 200,
                            false
                        )
                    }
                    if (resizedBitmap != null) {
                        val bitmapByte =  Utils.decodeBitmap(resizedBitmap)
                        if (bitmapByte != null) {
                            print_row_list.add(bitmapByte)
                            print_row_list.add("\n".toByteArray(charset))
                        }
                    }
                }
                print_row_list.add("--------------------".toByteArray(charset))
                print_row_list.add("\n".toByteArray(charset))
                // Empty when no logged-in user was found in init.
                print_row_list.add(userFullname.toByteArray(charset))
                print_row_list.add("\n".toByteArray(charset))
                print_row_list.add("\n".toByteArray(charset))

                //FOOTER
                //CENTER
                print_row_list.add(bytes_1B)
                print_row_list.add("a".toByteArray(charset))
                print_row_list.add(bytes_01)
                // The pattern has no explicit locale, so it uses the default one, and the time
                // comes from the device clock at print time.
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                val this_time_stamp = sdf.format(Date())
                print_row_list.add("Printed on: $this_time_stamp".toByteArray(charset))
                print_row_list.add("\n".toByteArray(charset))
                print_row_list.add("\n".toByteArray(charset))
                print_row_list.add("\n".toByteArray(charset))
                print_row_list.add("\n".toByteArray(charset))

                //CUT PAPER
                print_row_list.add(bytes_00)
                print_row_list.add(bytes_1D)
                print_row_list.add(bytes_56)
                print_row_list.add(bytes_01)
                print_row_list.add(bytes_00)

                //DO PRINT
                for (this_print_line in print_row_list) {
                    mmOutputStream!!.write(this_print_line)
                }

                mmOutputStream!!.flush()
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
            closeBluetooth()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            closeBluetooth()
        }
    }

    // Word wraps on single spaces, measuring by character count. A token that would push the
    // current line past length starts a new line, and a token longer than length is kept whole.
    // For example, wrapString("aa bb cc", "\n", 5) keeps "aa bb" (2 + 2 = 4) and breaks before
    // "cc" (5 + 2 = 7 > 5). The joining space is not counted in the test.
    fun wrapString(s: String, deliminator: String, length: Int): String {
        var result = ""
        var lastdelimPos = 0

        for (token in s.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()) {
            if (result.length - lastdelimPos + token.length > length) {
                result += deliminator + token
                lastdelimPos = result.length + 1
            } else
                result += (if (result.isEmpty()) "" else " ") + token
        }

        return result
    }

    // Wraps one character at a time and never looks for spaces. It measures the GB18030 byte size
    // of the current row plus the next character and breaks when that size + 1 exceeds length, so
    // a row holds at most length - 1 bytes. For example, "abcdefg" with length 5 gives
    // "abcd\nefg". A two-byte character counts as 2.
    fun wrapStringUnicode(s: String, deliminator: String, length: Int): String {
        var result = ""
        var rowStr = ""
        val allChar = s.toCharArray()
        for (i in allChar.indices) {
            val tempStr = rowStr + allChar[i]
            var tempStrLength = 0
            try {
                val charset = Charset.forName("GB18030")
                val utf8Bytes = tempStr.toByteArray(charset)
                tempStrLength = utf8Bytes.size
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
            // A character that starts a new row is added even if it is wider than length on its
            // own, so this loop always consumes every character.
            if (tempStrLength + 1 > length) {
                result += deliminator + allChar[i]
                rowStr = allChar[i].toString()
            } else {
                result += allChar[i]
                rowStr += allChar[i]
            }
        }

        return result
    }

    // Wraps each newline-separated line by space-separated words, measuring in GB18030 bytes. The
    // first output line may hold up to length bytes and later lines up to length2. A word wider
    // than the current limit is broken character by character. If wrapping yields nothing, the
    // input is returned as-is, and the result is trimmed at the end.
    fun wrapStringChinese(
        s: String,
        deliminator: String,
        length: Int,
        length2: Int
    ): String {
        Log.d("TestWrap", "Start")
        var length3 = length
        var result = ""
        var token_length = 0
        var word_length = 0
        var row_length = 0
        var row_length2 = 0
        var current_line = 1
        val lines =
            s.split("\n")
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()
        for (sentence in lines) {
            var row = ""
            val words =
                sentence.split(" ")
                    .dropLastWhile { it.isEmpty() }
                    .toTypedArray()
            for (word in words) {
                try {
                    val charset = Charset.forName("GB18030")
                    val utf8Bytes = word.toByteArray(charset)
                    word_length = utf8Bytes.size
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
                try {
                    val charset = Charset.forName("GB18030")
                    val utf8Bytes_row = row.toByteArray(charset)
                    row_length = utf8Bytes_row.size
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
                if (current_line > 1) {
                    length3 = length2
                }
                // A word joins the row when row bytes + word bytes + 1 for the space fit the
                // limit. It is appended with a leading space, so rows built here start with a
                // space.
                if (row_length + word_length + 1 <= length3) {
                    row += " $word"
                } else {
                    //APPEND ROW TO RESULT
                    if (row != "") {
                        // The delimiter is added before the row, so the first flushed row makes
                        // result start with the delimiter. For example, "ab cd ef" with both
                        // limits 6 becomes "\n ab cd\nef" before the final trim gives "ab cd\nef".
                        result += deliminator + row
                        current_line++
                        //USE SECOND LENGTH AFTER THE FIRST LINE
                        if (current_line > 1) {
                            length3 = length2
                        }
                    }
                    //SEE IF WORD CAN PRINT IN NEW ROW
                    if (word_length <= length3) {
                        row = word
                    } else {
                        //RESET ROW
                        row = ""

                        //SPLIT TO TOKEN
                        for (l in 0 until word.length) {
                            val token = word[l].toString()
                            try {
                                val charset = Charset.forName("GB18030")
                                val utf8Bytes_token = token.toByteArray(charset)
                                token_length = utf8Bytes_token.size
                            } catch (e: UnsupportedEncodingException) {
                                e.printStackTrace()
                            }
                            try {
                                val charset = Charset.forName("GB18030")
                                val utf8Bytes_row2 = row.toByteArray(charset)
                                row_length2 = utf8Bytes_row2.size
                            } catch (e: UnsupportedEncodingException) {
                                e.printStackTrace()
                            }
                            Log.d("TestWrap 2", "$token($token_length)")
                            if (current_line > 1) {
                                length3 = length2
                            }
                            if (row_length2 + token_length + 1 <= length3) {
                                row += token
                            } else {
                                //APPEND ROW TO RESULT
                                if (result == "") {
                                    result = row
                                    current_line++
                                } else {
                                    result += deliminator + row
                                    current_line++
                                }
                                row = token
                            }
                        }
                    }
                }
            }

            //append last row to result
            result =
                if (result == "") row else result + deliminator + row
        }
        if (result == "") {
            result = s
        }
        Log.d("WrapString", "AfterWrap: $result")
        // Trimming removes the leading delimiter and the leading spaces left by the word path, as
        // well as any trailing whitespace.
        return result.trim { it <= ' ' }
    }

    // Pads with spaces to n GB18030 bytes, so a two-byte character takes two columns. For example,
    // two Chinese characters (4 bytes) with n 10 get 6 spaces. When the text is already n bytes or
    // longer, it is returned unchanged.
    fun padRightChinese(s: String, n: Int): String {
        var text_length = 0
        try {
            val charset = Charset.forName("GB18030")
            val utf8Bytes = s.toByteArray(charset)
            text_length = utf8Bytes.size
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        var padding_text = ""
        val pad_n = n - text_length
        if (pad_n > 0) {
            padding_text =
                String(CharArray(pad_n)).replace("\u0000", " ")
        }
        return s + padding_text
    }

    // Java's %-Ns left-justifies s in at least n characters. A null s is formatted as "null", and
    // longer text is not cut.
    fun padRight(s: String?, n: Int): String {
        return String.format("%1\$-" + n + "s", s)
    }

    // Right-justifies s in at least n characters with leading spaces. Like padRight, it counts
    // characters rather than GB18030 bytes.
    fun padLeft(s: String?, n: Int): String {
        return String.format("%1\$" + n + "s", s)
    }

    // Lowercases each space-separated word in the default locale and title-cases its first
    // character. For example, "NORTH branch" becomes "North Branch". Consecutive spaces are kept
    // because split leaves empty words in place.
    private fun capitalizeWords(text: String): String {
        val words = text.split(" ")
        val capitalizedWords = words.map { word ->
            word.lowercase(Locale.getDefault())
                .replaceFirstChar { if (it.isLowerCase()) it.titlecase(
                    Locale.getDefault()
                ) else it.toString() }
        }
        return capitalizedWords.joinToString(" ")
    }
}
