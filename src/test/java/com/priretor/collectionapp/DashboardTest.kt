/*
 * Checks the dashboard totals and the unreturned collections dialog after one cash upload of
 * today, added on top of the server's seed data. The dashboard is the first fragment ActivityMain
 * shows in its main container. Tapping the collection card opens the dialog, whose list and total
 * are checked. A row of that dialog then opens the same receipt sheet the report uses.
 */
package com.priretor.collectionapp

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Job 4, the dashboard, and job 5, the unreturned collections it opens. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    /**
     * A fresh server per test, so the seed totals start the same each run.
     */
    @get:Rule
    val server = StubServer()

    @Test
    fun dashboardTotalsAndUnreturnedCollections() {
        val session = server.signIn()
        // A cash payment of 150.00 against INV-1002, with no bank or cheque fields.
        val documentNo = server.upload(session, "C101", ledgerLine(thisYear, "2", "INV-1002", "450.50", "0.00", "150.00"), paymentLine("CASH", "150.00"))

        val main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        val dashboard = main.supportFragmentManager.findFragmentById(R.id.main_container) as FragmentDashboard
        val view = dashboard.requireView()
        // The target text is empty until the dashboard's load fills it, so it serves as the signal
        // that the totals are ready.
        waitFor { view.text(R.id.collection_target) != "" }
        assertEquals("Alice Tan", view.text(R.id.collector_name))
        assertEquals(SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(Date()), view.text(R.id.collection_month))
        // Seed: 200.00 collected yesterday, not yet handed in; the upload adds 150.00 to both.
        val seedThisMonth = if (SimpleDateFormat("dd").format(Date()) == "01") 0f else 200f
        // On the first of a month, yesterday's 200.00 falls in the previous month, giving
        // "150.00/5000.00"; on any other day it gives "350.00/5000.00".
        assertEquals(String.format("%.2f/5000.00", seedThisMonth + 150f), view.text(R.id.collection_target))
        // The unhanded total ignores the month: 200.00 + 150.00.
        assertEquals("350.00", view.text(R.id.total_collection_unhanded))

        view.findViewById<View>(R.id.collection_card).performClick()
        val unreturned = dashboard.childFragmentManager.shown<DialogFragmentUnhandedCollection>("UNHANDED_COLLECTION")
        val list = unreturned.requireView().findViewById<RecyclerView>(R.id.recycle_view)
        // Two rows, the seed's OR-0001 first and then the upload.
        waitFor { unreturned.loaded() && list.adapter!!.itemCount == 2 }
        assertEquals("350.00", unreturned.requireView().text(R.id.total_collection))
        assertEquals("OR-0001", list.row(0).text(R.id.item_document_no))
        assertEquals(documentNo, list.row(1).text(R.id.item_document_no))
        assertEquals("Acme Retail", list.row(1).text(R.id.item_customer_name))
        assertEquals("150.00", list.row(1).text(R.id.item_document_amount))

        // This row opens the receipt in the dialog's own child fragment manager, not the
        // dashboard's.
        list.row(1).findViewById<View>(R.id.item_card).performClick()
        val receipt = unreturned.childFragmentManager.shown<BottomFragmentCollectionView>("COLLECTION_VIEW")
        assertEquals(documentNo, receipt.requireView().text(R.id.doc_no))
    }
}
