/*
 * Checks the bytes that the receipt printing code writes to a paired Bluetooth printer. Before
 * each test, pairPrinter pairs one shadow device named PRN-58 and starts a daemon thread that
 * copies everything written to its socket into received. printed clears that buffer, runs an
 * action and polls until the bytes end with cut or three seconds pass. One test prints through the
 * full receipt flow. Others call PReceipt.initPrint directly with fixed JSON for each paper size
 * or for an unpaired printer name, and one test checks the wrapping and padding helpers.
 */
package com.priretor.collectionapp

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.ContentValues
import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.priretor.collectionapp.classes.HandlerDatabase
import com.priretor.collectionapp.print.PReceipt
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import se.warting.signatureview.views.SignaturePad
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.util.UUID
import kotlin.concurrent.thread

/** Job 12: the receipt goes as ESC/POS bytes to the paired printer named in the settings. */
@RunWith(RobolectricTestRunner::class)
class PrintTest {
    @get:Rule
    val server = StubServer()

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var printer: BluetoothDevice
    /**
     * The sequence a finished print is expected to end with; printed stops waiting once the buffer
     * ends with it.
     */
    private val cut = byteArrayOf(0x00, 0x1D, 0x56, 0x01, 0x00)
    /**
     * Shared by the reader thread and the test thread, so every access is synchronized on it.
     */
    private val received = ByteArrayOutputStream()

    @Before
    fun pairPrinter() {
        // Robolectric's Bluetooth shadows stand in for the paired printer.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        printer = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(printer).setName("PRN-58")
        shadowOf(adapter).setBondedDevices(setOf(printer))
        // The device has one socket; what is written to it is read off here.
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"))).outputStreamSink
        // The read blocks, so it runs on a daemon thread that cannot keep the test JVM alive; the
        // loop ends when read returns -1 or throws.
        thread(isDaemon = true) {
            val buffer = ByteArray(8192)
            while (true) {
                val n = try { sink.read(buffer) } catch (e: Exception) { -1 }
                if (n < 0) break
                synchronized(received) { received.write(buffer, 0, n) }
            }
        }
    }

    /**
     * Writes the row that the print code reads to choose the device and the column widths.
     */
    private fun settings(printerName: String, paperSize: String) {
        HandlerDatabase(app).updateData(ContentValues().apply { put("PRINTER_NAME", printerName); put("PAPER_SIZE", paperSize) }, "setting")
    }

    /** What reaches the printer's socket while the action runs. */
    private fun printed(action: () -> Unit): ByteArray {
        // Reset so only this action's bytes are returned.
        synchronized(received) { received.reset() }
        action()
        // If the cut never arrives, for example when nothing prints, the wait gives up after 3000
        // ms and returns whatever came, possibly nothing.
        val deadline = System.currentTimeMillis() + 3000
        while (System.currentTimeMillis() < deadline && !synchronized(received) { received.toByteArray() }.endsWith(cut)) Thread.sleep(20)
        return synchronized(received) { received.toByteArray() }
    }

    /**
     * False when the array is shorter than end.
     */
    private fun ByteArray.endsWith(end: ByteArray) = size >= end.size && copyOfRange(size - end.size, size).contentEquals(end)
    /**
     * Tries every start offset; when part is longer than the array the range is empty and the
     * result is false.
     */
    private fun ByteArray.contains(part: ByteArray) = (0..size - part.size).any { copyOfRange(it, it + part.size).contentEquals(part) }
    private fun ByteArray.text() = String(this, Charset.forName("GB18030"))

    @Test
    fun signedReceiptPrintsOnThePairedPrinter() {
        // Set before the flow runs, so the print goes to PRN-58 on 58 mm paper.
        settings("PRN-58", "58MM")
        val session = server.signIn()
        val documentNo = server.upload(session, "C100", ledgerLine(thisYear, "1", "INV-1001", "1200.00", "0.00", "250.00"),
            paymentLine("CHQ", "250.00", "MBB", "REF-9", "778899", "2026-12-31"))
        val main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        val report = main.openFromDrawer<FragmentCollectionReport>(R.id.collection_report)
        val list = report.requireView().findViewById<RecyclerView>(R.id.recycle_view)
        waitFor { report.loaded() && list.adapter!!.itemCount == 1 }
        list.row(0).findViewById<View>(R.id.item_card).performClick()
        val receipt = report.childFragmentManager.shown<BottomFragmentCollectionView>("COLLECTION_VIEW")
        // Accepts the prompt to sign.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits until the latest dialog is the one that holds the signature pad.
        waitFor { ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.signature) != null }
        val sign = ShadowAlertDialog.getLatestAlertDialog()
        sign.findViewById<SignaturePad>(R.id.signature).stroke()
        sign.findViewById<View>(R.id.button_confirm).performClick()

        val bytes = printed {
            receipt.requireView().findViewById<View>(R.id.button_action).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.print_card).performClick()
        }
        val text = bytes.text()
        assertTrue(bytes.endsWith(cut))
        // The cheque detail is checked in two pieces because the narrow paper wraps it onto a
        // second line.
        for (line in listOf("CH Trading Sdn Bhd", "Mobile Receipt", "Acme Holdings", "Doc No    : $documentNo",
                "Doc Amt   : 250.00", "Paid Amt  : 250.00", "Cheque", "Bank: Maybank", "Cheque: 778899(2026", "-12-31)",
                "Ref: REF-9", "INV-1001", "Alice Tan")) {
            assertTrue(line, text.contains(line))
        }
        // The signature as a 200 x 200 raster image: 25 bytes a row, 200 rows.
        assertTrue(bytes.contains(byteArrayOf(0x1D, 0x76, 0x30, 0x00, 25, 0, 200.toByte(), 0)))
    }

    private val customer = JSONArray().put(JSONObject().put("code", "C100").put("name", "Acme Holdings")).toString()
    /**
     * Pays 70.00: a 100.00 invoice less a 30.00 credit note, which prints as -30.00.
     */
    private val data = JSONObject().put("customer_gl_code", "C100").put("document_date", "2026-12-17").put("payment_amount", "70.00")
        .put("ledger_selection", JSONArray()
            .put(ledgerLine("2026", "1", "INV-1001", "100.00", "0.00", "100.00"))
            .put(ledgerLine("2026", "2", "CN-0901", "0.00", "30.00", "30.00")))
        .put("payment_mode", JSONArray().put(paymentLine("CASH", "70.00"))).toString()

    /**
     * Prints from a plain Activity, with no main screen, straight through initPrint.
     */
    private fun printWith(paperSize: String): String {
        settings("PRN-58", paperSize)
        server.signIn()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return printed { PReceipt(activity, activity).initPrint("OR-0099", customer, data, "") }.text()
    }

    @Test
    fun paperSizeSetsTheColumns() {
        val narrow = printWith("58MM")
        // 58MM gives 32-column rows: 32 dashes, labels padded to 10, a 20-column description and a
        // 12-column amount, since 20 + 12 = 32.
        assertTrue(narrow.contains("\n" + "-".repeat(32) + "\n"))
        assertTrue(narrow.contains("Doc No    : OR-0099"))
        assertTrue(narrow.contains("Doc Amt   : 70.00"))
        assertTrue(narrow.contains("Description" + " ".repeat(9) + "      Amount"))
        assertTrue(narrow.contains("CN-0901" + " ".repeat(13) + "      -30.00"))

        val wide = printWith("80MM")
        // 80MM gives 48 columns: labels padded to 14, and 32 + 16 for description and amount.
        assertTrue(wide.contains("\n" + "-".repeat(48) + "\n"))
        assertTrue(wide.contains("Doc No        : OR-0099"))
        assertTrue(wide.contains("Description" + " ".repeat(21) + "          Amount"))
    }

    @Test
    fun noPrinterOfThatNameGetsNothing() {
        // A name that matches no paired device.
        settings("Other printer", "58MM")
        server.signIn()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val receipt = PReceipt(activity, activity)
        val bytes = printed { receipt.initPrint("OR-0099", customer, data, "") }
        // Nothing reaches the socket, and the receipt never opens an output stream; printed waits
        // out its three seconds here.
        assertEquals(0, bytes.size)
        assertNull(receipt.mmOutputStream)
    }

    @Test
    fun wrappingAndPaddingCountBytesAndCharacters() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        server.signIn()
        val receipt = PReceipt(activity, activity)
        // GB18030: a CJK character takes two bytes, so each row stays within length - 1 = 5 bytes.
        assertEquals("ab中\n文cd\n中e", receipt.wrapStringUnicode("ab中文cd中e", "\n", 6))
        // Eleven one-byte characters at width 10 break after 9, since each row stays within width
        // - 1.
        assertEquals("aaaaaaaaa\naa", receipt.wrapStringUnicode("a".repeat(11), "\n", 10))
        // An empty input gives an empty result, with no separator.
        assertEquals("", receipt.wrapStringUnicode("", "\n", 10))
        assertEquals("Doc No    ", receipt.padRight("Doc No", 10))
        assertEquals("   12.50", receipt.padLeft("12.50", 8))
        // Text already longer than the width comes back unchanged, not cut.
        assertEquals("Description", receipt.padRight("Description", 5))
        // padLeft adds no leading space when the text is longer than the width.
        assertFalse(receipt.padLeft("1234567", 4).startsWith(" "))
    }
}
