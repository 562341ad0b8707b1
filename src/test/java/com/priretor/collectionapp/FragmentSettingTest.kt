/*
 * Tests the settings screen. It fills a printer list from the Bluetooth adapter's paired devices
 * and a fixed paper size list, shows the choices stored in the setting table, and writes new ones
 * back on save. Each test sets the Bluetooth shadows before openSetting builds the main screen,
 * because the screen reads the adapter when it opens. The three cases are a granted connect
 * permission, a missing permission that is requested and then granted, and Bluetooth switched off.
 */
package com.priretor.collectionapp

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.ContentValues
import android.content.Context
import android.view.View
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.priretor.collectionapp.classes.HandlerDatabase
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 13: the printer and paper size settings. */
@RunWith(RobolectricTestRunner::class)
class FragmentSettingTest {
    @get:Rule
    val server = StubServer()

    /**
     * Getters, so each use reads the current test's application and adapter.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val adapter get() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /**
     * Signs in first so the main screen can open, and returns the activity for the permission and
     * started-activity checks.
     */
    private fun openSetting(): Pair<ActivityMain, View> {
        server.signIn()
        val main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        return main to main.openFromDrawer<FragmentSetting>(R.id.setting).requireView()
    }

    /**
     * Reads a column of the first row of the setting table, where the screen saves its choices.
     */
    private fun setting(column: String): String {
        HandlerDatabase(app).getAllData("setting").use { it.moveToFirst(); return it.getString(it.getColumnIndexOrThrow(column)) }
    }

    /**
     * The dropdown's choices as text, in adapter order.
     */
    private fun MaterialAutoCompleteTextView.items() = (0 until adapter.count).map { adapter.getItem(it).toString() }

    @Test
    fun listsPairedPrintersAndPaperSizesAndSavesTheChoice() {
        // Granted before opening, so the screen lists devices without asking.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        // Two paired devices, addresses ending 00 and 01, named as the printers to choose from.
        val printers = listOf("PRN-58", "Kitchen").mapIndexed { i, name ->
            adapter.getRemoteDevice("00:11:22:33:44:0$i").also { shadowOf(it).setName(name) }
        }
        shadowOf(adapter).setBondedDevices(printers.toSet())
        // Choices stored before the screen opens; the screen must show these.
        HandlerDatabase(app).updateData(ContentValues().apply { put("PRINTER_NAME", "Kitchen"); put("PAPER_SIZE", "80MM") }, "setting")

        val (_, view) = openSetting()
        val printerName = view.findViewById<MaterialAutoCompleteTextView>(R.id.printer_name)
        val paperSize = view.findViewById<MaterialAutoCompleteTextView>(R.id.paper_size)
        // Paper sizes come in a fixed order, but printers are compared sorted because the bonded
        // devices are a set.
        assertEquals(listOf("58MM", "80MM"), paperSize.items())
        assertEquals(listOf("PRN-58", "Kitchen").sorted(), printerName.items().sorted())
        assertEquals("Kitchen", printerName.text.toString())
        assertEquals("80MM", paperSize.text.toString())

        // Passing false for filter sets the text without opening the dropdown, as picking an item
        // does.
        printerName.setText("PRN-58", false)
        paperSize.setText("58MM", false)
        view.findViewById<View>(R.id.save_button).performClick()
        assertEquals("Setting saved", ShadowToast.getTextOfLatestToast())
        assertEquals("PRN-58", setting("PRINTER_NAME"))
        assertEquals("58MM", setting("PAPER_SIZE"))
    }

    @Test
    fun withoutTheConnectPermissionAsksForItThenListsPrinters() {
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice("00:11:22:33:44:00").also { shadowOf(it).setName("PRN-58") }))
        val (main, view) = openSetting()
        // With no permission, opening the screen requests BLUETOOTH_CONNECT alone.
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT), request.requestedPermissions.toList())

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // The grant comes first, then the result is delivered to the activity, as the system
        // would.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(android.content.pm.PackageManager.PERMISSION_GRANTED))
        // A condition that is already true only drains the main looper once, so the refill runs.
        waitFor { true }
        assertEquals(listOf("PRN-58"), view.findViewById<MaterialAutoCompleteTextView>(R.id.printer_name).items())
    }

    @Test
    fun bluetoothOffAsksToEnableIt() {
        shadowOf(adapter).setEnabled(false)
        val (main, view) = openSetting()
        // With the adapter off, the screen starts the system enable request for a result and lists
        // no printers.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).nextStartedActivityForResult.intent.action)
        assertEquals(0, view.findViewById<MaterialAutoCompleteTextView>(R.id.printer_name).adapter.count)
    }
}
