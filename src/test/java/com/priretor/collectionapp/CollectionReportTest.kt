/*
 * Drives the collection report and the receipt sheet it opens, against the server that the
 * StubServer rule starts. Each test calls openReport, which signs in, uploads one cheque
 * collection dated today and opens the report from the drawer, so the report starts on today with
 * that one row. The first test then picks yesterday in the date picker and checks that the list
 * and total reload. The second opens the row's receipt, checks its fields, signs it through two
 * dialogs and shares it as an image. Checks poll with waitFor because the app loads its lists on
 * IO threads.
 */
package com.priretor.collectionapp

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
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
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/** Job 6, the collection report, and job 11, the receipt view that its rows open. */
@RunWith(RobolectricTestRunner::class)
class CollectionReportTest {
    /**
     * A fresh server process and seed data for each test, so one test's upload never shows up in
     * another test.
     */
    @get:Rule
    val server = StubServer()

    /**
     * Kept so the share test can read the chooser intent that this activity started.
     */
    private lateinit var main: ActivityMain
    /**
     * The number the server gave the upload; the list row, the receipt and the shared file name
     * are all checked against it.
     */
    private lateinit var documentNo: String

    /** Signs in, uploads a cheque payment of today and opens the report from the drawer. */
    private fun openReport(): FragmentCollectionReport {
        // The session that signIn returns is the request body that upload needs.
        val session = server.signIn()
        // Pays 250.00 of the 1200.00 invoice with one cheque that has a bank code, reference,
        // number and date; every 250.00 checked below comes from this line.
        documentNo = server.upload(session, "C100", ledgerLine(thisYear, "1", "INV-1001", "1200.00", "0.00", "250.00"),
            paymentLine("CHQ", "250.00", "MBB", "REF-9", "778899", "2026-12-31"))
        // Built only after signIn has stored the user row and the general profile files.
        main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        return main.openFromDrawer(R.id.collection_report)
    }

    @Test
    fun reportListsTheDaysCollectionsAndReloadsForAnotherDate() {
        val report = openReport()
        val view = report.requireView()
        val list = view.findViewById<RecyclerView>(R.id.recycle_view)
        // Polls until the progress bar is gone and the adapter holds exactly one row, today's
        // upload.
        waitFor { report.loaded() && list.adapter!!.itemCount == 1 }
        // The date field starts on today, formatted in the default zone.
        assertEquals(SimpleDateFormat("yyyy-MM-dd").format(Date()), view.text(R.id.collection_date))
        assertEquals(documentNo, list.row(0).text(R.id.item_document_no))
        // The total is the single 250.00 row, so the seed's collection of yesterday is not
        // counted.
        assertEquals("250.00", view.text(R.id.total_collection))

        // Yesterday holds the seed's OR-0001 of 200.00. The picker gives midnight UTC of the day
        // picked, here in a zone west of UTC.
        val yesterday = SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis() - 24 * 3600 * 1000L))
        // The click shows a date picker in the report's child fragment manager, and the next wait
        // holds until the picker is added.
        view.findViewById<View>(R.id.collection_date).performClick()
        waitFor { report.childFragmentManager.fragments.isNotEmpty() }
        val zone = TimeZone.getDefault()
        // Midnight UTC is 19:00 or 20:00 of the previous evening in New York, so a local-time
        // format would show the day before yesterday; the check below expects yesterday.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            // Parses yesterday as a UTC date to get the millis that the picker's OK button would
            // pass.
            report.childFragmentManager.pickDate(SimpleDateFormat("yyyy-MM-dd").apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(yesterday)!!.time)
        } finally {
            // Restored in finally, so the rest of this test and later tests keep the original
            // zone.
            TimeZone.setDefault(zone)
        }
        // Waits until the reloaded list holds only the seed's row and not today's upload.
        waitFor { report.loaded() && list.adapter!!.itemCount == 1 && list.row(0).text(R.id.item_document_no) == "OR-0001" }
        assertEquals(yesterday, view.text(R.id.collection_date))
        assertEquals("200.00", view.text(R.id.total_collection))
        assertEquals("Acme Holdings", list.row(0).text(R.id.item_customer_name))
    }

    @Test
    fun receiptViewShowsTheCollectionSignsAndShares() {
        val report = openReport()
        val list = report.requireView().findViewById<RecyclerView>(R.id.recycle_view)
        waitFor { report.loaded() && list.adapter!!.itemCount == 1 }
        // Tapping the card opens the receipt sheet under the tag COLLECTION_VIEW in the report's
        // child fragment manager.
        list.row(0).findViewById<View>(R.id.item_card).performClick()
        val receipt = report.childFragmentManager.shown<BottomFragmentCollectionView>("COLLECTION_VIEW")
        val view = receipt.requireView()
        assertEquals("CH Trading Sdn Bhd", view.text(R.id.company_name))
        assertEquals("201901000123 (1234567-A)", view.text(R.id.registration_no))
        assertEquals("Acme Holdings", view.text(R.id.customer_name))
        assertEquals(documentNo, view.text(R.id.doc_no))
        assertEquals(SimpleDateFormat("yyyy-MM-dd").format(Date()), view.text(R.id.doc_date))
        assertEquals("250.00", view.text(R.id.doc_amt))
        assertEquals("250.00", view.text(R.id.doc_paid_amount))
        // The payment row shows the stored codes as words: CHQ as Cheque, MBB as the bank's name,
        // and the cheque date in brackets after the number.
        val payment = view.findViewById<RecyclerView>(R.id.payment_recycler_view).row(0)
        assertEquals("Cheque", payment.text(R.id.payment_type))
        assertEquals("Bank: Maybank", payment.text(R.id.bank_name))
        assertEquals("Cheque: 778899(2026-12-31)", payment.text(R.id.cheque_detail))
        assertEquals("Ref: REF-9", payment.text(R.id.reference_no))
        // The document row shows the 250.00 paid against the line, not its 1200.00 debit.
        val document = view.findViewById<RecyclerView>(R.id.document_recycler_view).row(0)
        assertEquals("INV-1001", document.text(R.id.document_no))
        assertEquals("250.00", document.text(R.id.amount))
        assertEquals("Alice Tan", view.text(R.id.collector_name))

        // With no signature it asks for one; the signature then shows on the receipt.
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Do you wish to sign signature on receipt for printing/sharing?", shadowOf(ask).message.toString())
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The signature dialog is a new AlertDialog, so the wait holds until the latest dialog is
        // no longer the prompt.
        waitFor { ShadowAlertDialog.getLatestAlertDialog() !== ask }
        val sign = ShadowAlertDialog.getLatestAlertDialog()
        // stroke sends a down, two moves and an up, so the pad holds a signature before it is
        // confirmed.
        sign.findViewById<SignaturePad>(R.id.signature).stroke()
        sign.findViewById<View>(R.id.button_confirm).performClick()
        // Confirm closes the dialog at once, but the image reaches the receipt later, hence the
        // wait.
        assertTrue(!sign.isShowing)
        waitFor { view.findViewById<ImageView>(R.id.collector_signature).drawable != null }

        view.findViewById<View>(R.id.button_action).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.share_card).performClick()
        // The share step saves the receipt as a JPEG under filesDir/RECEIPT, named by the document
        // number, and the file must not be empty.
        val file = File(RuntimeEnvironment.getApplication().filesDir, "RECEIPT/$documentNo.jpg")
        assertTrue(file.length() > 0)
        // The share goes out as a chooser that wraps an ACTION_SEND; its stream is the provider's
        // content URI for the same file.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(Uri.parse("content://com.priretor.collectionapp.provider/receipt/$documentNo.jpg"), share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }
}
