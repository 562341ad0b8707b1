/*
 * Walks the collection path through the real screens. From the drawer's customer list, selected
 * customers open a documents dialog, chosen documents open a collection sheet, and the sheet opens
 * a payment sheet whose upload leads to a signature dialog and a receipt. Each stage is a fragment
 * found by tag in the child fragment manager of the one before it: COLLECTION_LIST,
 * COLLECTION_FRAGMENT, PAYMENT_FRAGMENT and COLLECTION_VIEW. openCustomerList runs first in every
 * test, since it signs in and sets the session, controller and customers fields the other helpers
 * read. Amounts are compared as shown two-decimal strings, and one test asks the StubServer for
 * its report to confirm what was stored.
 */
package com.priretor.collectionapp

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import se.warting.signatureview.views.SignaturePad
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The collection path: job 7 (customer list), 8 (documents dialog), 9 (collection sheet) and 10
 * (payment, upload, signature and receipt), each reached the way the app reaches it.
 */
@RunWith(RobolectricTestRunner::class)
class CollectionFlowTest {
    @get:Rule
    val server = StubServer()

    /**
     * The sign-in answer, set by openCustomerList; the report checks copy it before adding request
     * fields.
     */
    private lateinit var session: JSONObject
    /**
     * The customer list fragment that selectedCount and select read; set by openCustomerList.
     */
    private lateinit var customers: FragmentCustomerList
    /**
     * Kept so a test can recreate the activity and look for the restored fragments.
     */
    private lateinit var controller: org.robolectric.android.controller.ActivityController<ActivityMain>

    /**
     * Signs in, opens the customer list from the drawer and runs a search for the given text,
     * empty by default. It returns the list once the search's own load has finished with at least
     * one company row.
     */
    private fun openCustomerList(search: String = ""): RecyclerView {
        // A device always has an id; the upload sends it.
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        session = server.signIn()
        controller = Robolectric.buildActivity(ActivityMain::class.java).setup()
        customers = controller.get().openFromDrawer(R.id.customer_list)
        waitFor { customers.loaded() }
        customers.requireView().findViewById<EditText>(R.id.customer_search).setText(search)
        customers.requireView().findViewById<View>(R.id.search_button).performClick()
        val list = customers.requireView().findViewById<RecyclerView>(R.id.recycle_view)
        // A second wait follows the search, because the list only counts as ready once that load
        // is done and it has rows.
        waitFor { customers.loaded() && list.adapter!!.itemCount > 0 }
        return list
    }

    /** Taps customer `item` of company row `group`. */
    private fun RecyclerView.tapCustomer(group: Int, item: Int) {
        // group picks the company row; item picks the child card inside that row's item_holder.
        row(group).findViewById<LinearLayout>(R.id.item_holder).getChildAt(item).findViewById<View>(R.id.item_card).performClick()
        waitFor { true }
    }

    /**
     * Reads total_customer_selected as text, so counts are compared as strings.
     */
    private fun selectedCount() = customers.requireView().text(R.id.total_customer_selected)

    private fun select(): DialogFragmentCollectionList {
        // Opens the documents dialog as a child of the customer list under the COLLECTION_LIST
        // tag.
        customers.requireView().findViewById<View>(R.id.button_select).performClick()
        return customers.childFragmentManager.shown("COLLECTION_LIST")
    }

    /** The documents dialog for Acme Holdings and Acme Retail, as the customer list opens it. */
    private fun openDocuments(): Pair<DialogFragmentCollectionList, RecyclerView> {
        val list = openCustomerList("acme")
        list.tapCustomer(0, 0)
        list.tapCustomer(0, 1)
        val documents = select()
        val rows = documents.requireView().findViewById<RecyclerView>(R.id.recycle_view)
        // Three open documents are expected for Acme Holdings and Acme Retail this year: INV-1001,
        // INV-1002 and CN-1001.
        waitFor { documents.loaded() && rows.adapter!!.itemCount == 3 }
        return documents to rows
    }

    private fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test
    fun customerListSelectsWithinOneCompanyAndOpensTheirDocuments() {
        val list = openCustomerList()
        // An empty search gives two company rows; the first, Acme Holdings, holds three customers.
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("Acme Holdings", list.row(0).text(R.id.customer_name))
        assertEquals("C100", list.row(0).text(R.id.customer_code))
        assertEquals(3, list.row(0).findViewById<LinearLayout>(R.id.item_holder).childCount)

        list.tapCustomer(0, 0)
        // Two customers of the same company are selected, so the count becomes 2.
        list.tapCustomer(0, 2)
        assertEquals("2", selectedCount())
        // A customer of the second company is refused with a toast and leaves the count at 2.
        list.tapCustomer(1, 0)
        assertEquals("Cannot select from other company once a primary company is selected", ShadowToast.getTextOfLatestToast())
        assertEquals("2", selectedCount())
        // Tapping an already selected customer deselects it, so the count goes from 2 to 1.
        list.tapCustomer(0, 2)
        assertEquals("1", selectedCount())
        // Searching again reloads the list with nothing selected.
        customers.requireView().findViewById<View>(R.id.search_button).performClick()
        waitFor { customers.loaded() }
        assertEquals("0", selectedCount())
        list.tapCustomer(0, 0)

        // Only one customer is chosen, so the documents dialog names it and hides
        // multiple_customer_card.
        val documents = select().requireView()
        assertEquals("Acme Holdings", documents.text(R.id.customer_name))
        assertEquals("C100", documents.text(R.id.customer_code))
        assertEquals(View.GONE, documents.findViewById<View>(R.id.multiple_customer_card).visibility)
    }

    @Test
    fun customerListRefusesNoneAndSelectAllSendsTheCompanyCode() {
        // "borneo" matches a single company whose row-level select_button picks all of its
        // customers at once.
        val list = openCustomerList("borneo")
        assertEquals(1, list.adapter!!.itemCount)
        // Pressing select with nothing chosen shows a toast and adds no COLLECTION_LIST fragment.
        customers.requireView().findViewById<View>(R.id.button_select).performClick()
        assertEquals("Please select any customer before proceed", ShadowToast.getTextOfLatestToast())
        assertNull(customers.childFragmentManager.findFragmentByTag("COLLECTION_LIST"))

        list.row(0).findViewById<View>(R.id.select_button).performClick()
        waitFor { true }
        // Both Borneo customers are now selected: the dialog names the first and counts the other
        // as "+ 1 customers".
        assertEquals("2", selectedCount())
        val documents = select().requireView()
        assertEquals("Borneo Foods", documents.text(R.id.customer_name))
        assertEquals("C200", documents.text(R.id.customer_code))
        assertEquals("+ 1 customers", documents.text(R.id.multiple_customer))
    }

    @Test
    fun documentsDialogListsYearsAndSelectsDocuments() {
        val (documents, rows) = openDocuments()
        val view = documents.requireView()
        val year = view.findViewById<MaterialAutoCompleteTextView>(R.id.year)
        val y = thisYear.toInt()
        // The year list is History followed by the last three years, oldest first, with the
        // current year preselected.
        assertEquals(listOf("History", "${y - 2}", "${y - 1}", "$y"), (0 until year.adapter.count).map { year.adapter.getItem(it).toString() })
        assertEquals("$y", year.text.toString())
        // Fully cleared INV-1003 is not open; the rest of this year's are, sorted as the server gives them.
        assertEquals(listOf("INV-1001", "INV-1002", "CN-1001"), (0 until 3).map { rows.row(it).text(R.id.item_doc_no) })
        // Amounts show two decimals: INV-1001's balance is 1000.00 and the credit note's document
        // amount is 50.50.
        assertEquals("1000.00", rows.row(0).text(R.id.item_balance_amount))
        assertEquals("50.50", rows.row(2).text(R.id.item_document_amount))

        // Done with nothing selected is refused by toast.
        view.findViewById<View>(R.id.done_button).performClick()
        assertEquals("Please select at least 1 document before proceed", ShadowToast.getTextOfLatestToast())

        rows.row(0).findViewById<View>(R.id.item_card).performClick()
        assertEquals("Document Added", ShadowToast.getTextOfLatestToast())
        rows.row(1).findViewById<View>(R.id.item_card).performClick()
        assertEquals("2", view.text(R.id.total_selected_item))
        // A second tap on a selected document asks before deselecting; confirming takes the count
        // from 2 back to 1.
        rows.row(1).findViewById<View>(R.id.item_card).performClick()
        assertEquals("Document previously selected. Do you want to deselect?", shadowOf(latestDialog()).message.toString())
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { true }
        assertEquals("1", view.text(R.id.total_selected_item))

        // History: the years before the company's gl_start_year.
        year.setText("History", false)
        // setText with filtering off does not fire the item click, so the listener is called by
        // hand with position 0, History.
        year.onItemClickListener.onItemClick(null, null, 0, 0)
        waitFor { documents.loaded() && rows.adapter!!.itemCount == 1 }
        assertEquals("INV-0701", rows.row(0).text(R.id.item_doc_no))
        // The history document is dated three years back, outside the listed years.
        assertEquals("${y - 3}", rows.row(0).text(R.id.item_year))
        // Selecting it adds to the earlier INV-1001 selection, giving two chosen documents.
        rows.row(0).findViewById<View>(R.id.item_card).performClick()

        // selected_item_card opens a dialog listing every chosen document.
        view.findViewById<View>(R.id.selected_item_card).performClick()
        val selected = latestDialog().findViewById<RecyclerView>(R.id.item_recycler_view)
        assertEquals(2, selected.adapter!!.itemCount)
        // Kept in date order: the older history document first.
        assertEquals("INV-0701", selected.row(0).text(R.id.item_doc_no))
        assertEquals("INV-1001", selected.row(1).text(R.id.item_doc_no))

        // Deselecting the first row, then the one that moved up into its place, takes both off.
        for (left in 1 downTo 0) {
            // After each confirmation the list shrinks by one and the next document moves into row
            // 0: first 2 rows, then 1, then 0.
            selected.row(0).findViewById<View>(R.id.item_card).performClick()
            latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitFor { selected.adapter!!.itemCount == left }
        }
        assertEquals("0", view.text(R.id.total_selected_item))
    }

    /** Selects INV-1001 (balance 1000.00) and INV-1002 (450.50) and opens the collection sheet. */
    private fun openSheet(): Pair<DialogFragmentCollectionList, BottomFragmentCollection> {
        val (documents, rows) = openDocuments()
        // Rows 0 and 1 are INV-1001 and INV-1002, whose balances of 1000.00 and 450.50 sum to
        // 1450.50 on the sheet.
        rows.row(0).findViewById<View>(R.id.item_card).performClick()
        rows.row(1).findViewById<View>(R.id.item_card).performClick()
        documents.requireView().findViewById<View>(R.id.done_button).performClick()
        // The sheet is a child of the documents dialog under COLLECTION_FRAGMENT.
        return documents to documents.childFragmentManager.shown("COLLECTION_FRAGMENT")
    }

    /** Changes the amount to pay of row `index` through its dialog. */
    private fun payOnRow(sheet: View, index: Int, amount: String): AlertDialog {
        // Tapping a row opens its amount dialog. The dialog is returned so callers can tell a
        // refused amount, which keeps it showing, from an accepted one.
        sheet.findViewById<RecyclerView>(R.id.recycle_view).row(index).findViewById<View>(R.id.item_card).performClick()
        val dialog = latestDialog()
        dialog.findViewById<EditText>(R.id.amount).setText(amount)
        dialog.findViewById<View>(R.id.button_apply).performClick()
        waitFor { true }
        return dialog
    }

    @Test
    fun collectionSheetAmountsAdHocAndDiscountSetTheTotal() {
        val (documents, sheet) = openSheet()
        val view = sheet.requireView()
        val rows = view.findViewById<RecyclerView>(R.id.recycle_view)
        // 1000.00 + 450.50 = 1450.50, with no discount yet.
        assertEquals("1450.50", view.text(R.id.total_amount))
        assertEquals("0.00", view.text(R.id.total_discount_amount))
        assertEquals("Acme Holdings", view.text(R.id.customer_name))
        assertEquals("+ 1 customers", view.text(R.id.multiple_customer))

        // More than the balance is refused and the dialog stays; a valid amount is taken.
        val refused = payOnRow(view, 0, "1000.01")
        assertTrue(refused.isShowing)
        assertEquals(View.VISIBLE, refused.findViewById<View>(R.id.item_error).visibility)
        refused.findViewById<EditText>(R.id.amount).setText("0")
        refused.findViewById<View>(R.id.button_apply).performClick()
        assertTrue(refused.isShowing)
        assertFalse(payOnRow(view, 0, "400").isShowing)
        assertEquals("400.00", rows.row(0).text(R.id.item_topay_amount))
        // Paying 400.00 on INV-1001 gives 400.00 + 450.50 = 850.50.
        assertEquals("850.50", view.text(R.id.total_amount))

        // An ad hoc credit line takes its amount off.
        view.findViewById<View>(R.id.add_hoc_card).performClick()
        val adHoc = latestDialog()
        // Applying the empty ad hoc dialog is refused and leaves it open.
        adHoc.findViewById<View>(R.id.button_apply).performClick()
        assertEquals("Type & amount must not be empty", ShadowToast.getTextOfLatestToast())
        assertTrue(adHoc.isShowing)
        adHoc.findViewById<EditText>(R.id.document_no).setText("ADJ-1")
        adHoc.findViewById<EditText>(R.id.item_date).setText("$thisYear-12-01")
        // Filtering is off, so the type is set without opening the dropdown.
        adHoc.findViewById<AutoCompleteTextView>(R.id.item_type).setText("CREDIT", false)
        adHoc.findViewById<EditText>(R.id.amount).setText("50")
        adHoc.findViewById<View>(R.id.button_apply).performClick()
        assertFalse(adHoc.isShowing)
        waitFor { rows.adapter!!.itemCount == 3 }
        // A CREDIT of 50 lowers the total, 850.50 - 50 = 800.50, and the line is added as a third
        // row marked ADD HOC.
        assertEquals("800.50", view.text(R.id.total_amount))
        assertEquals("ADD HOC", rows.row(2).text(R.id.item_gl_code))
        assertEquals("ADJ-1", rows.row(2).text(R.id.item_doc_no))

        // 10% off INV-1002's 450.50.
        view.findViewById<View>(R.id.discount_card).performClick()
        // Row 1 of the discount dialog's list is INV-1002.
        latestDialog().findViewById<RecyclerView>(R.id.item_recycler_view).row(1).findViewById<View>(R.id.item_card).performClick()
        val discount = latestDialog()
        // A lone point, as when starting to type, shows no amount and is not applied.
        discount.findViewById<EditText>(R.id.item_discount_perc).setText(".")
        assertEquals("", discount.findViewById<android.widget.TextView>(R.id.item_discount).text.toString())
        discount.findViewById<View>(R.id.button_apply).performClick()
        assertEquals("Discount percentage must not be empty", ShadowToast.getTextOfLatestToast())
        discount.findViewById<EditText>(R.id.item_discount_perc).setText("10")
        // 10% of 450.50 is 45.05, shown as soon as the percentage is typed.
        assertEquals("45.05", discount.findViewById<android.widget.TextView>(R.id.item_discount).text.toString())
        discount.findViewById<View>(R.id.button_apply).performClick()
        waitFor { true }
        assertEquals("45.05", view.text(R.id.total_discount_amount))
        // 800.50 - 45.05 = 755.45, and this total carries over to the payment sheet.
        assertEquals("755.45", view.text(R.id.total_amount))

        view.findViewById<View>(R.id.proceed_payment_card).performClick()
        // advance(500) runs before the payment sheet is looked up by its tag.
        advance(500)
        val payment = documents.childFragmentManager.shown<BottomFragmentPayment>("PAYMENT_FRAGMENT")
        assertEquals("755.45", payment.requireView().text(R.id.total_amount))
    }

    @Test
    fun closingTheSheetKeepsTheEditedSelection() {
        val (documents, sheet) = openSheet()
        // Row 1, INV-1002, is cut to 200 before the sheet is closed.
        payOnRow(sheet.requireView(), 1, "200")
        sheet.requireView().findViewById<View>(R.id.button_close).performClick()
        waitFor { sheet.isRemoving || !sheet.isAdded }

        documents.requireView().findViewById<View>(R.id.done_button).performClick()
        // Waits for a new sheet instance, since the closed one may still be registered under the
        // tag.
        waitFor { documents.childFragmentManager.findFragmentByTag("COLLECTION_FRAGMENT") !== sheet }
        val again = documents.childFragmentManager.shown<BottomFragmentCollection>("COLLECTION_FRAGMENT").requireView()
        assertEquals("200.00", again.findViewById<RecyclerView>(R.id.recycle_view).row(1).text(R.id.item_topay_amount))
        // The edit survives reopening: 1000.00 + 200.00 = 1200.00.
        assertEquals("1200.00", again.text(R.id.total_amount))
    }

    /** Adds a payment line through its dialog; `mode` is the position in the payment mode list. */
    private fun addPayment(payment: View, mode: Int?, amount: String, bank: Int? = null, chequeNo: String = "", reference: String = "", chequeDate: Long? = null): AlertDialog {
        // mode and bank are positions in their lists, and a null position leaves that field
        // unchosen.
        payment.findViewById<View>(R.id.add_payment_card).performClick()
        val dialog = latestDialog()
        for ((id, position) in listOf(R.id.payment_mode to mode, R.id.bank to bank)) {
            if (position == null) continue
            val list = dialog.findViewById<AutoCompleteTextView>(id)
            list.setText(list.adapter.getItem(position).toString(), false)
            // Setting the text does not tell the dialog a choice was made, so the item click
            // listener is invoked with the same position.
            list.onItemClickListener.onItemClick(null, null, position, position.toLong())
        }
        dialog.findViewById<EditText>(R.id.payment_amount).setText(amount)
        dialog.findViewById<EditText>(R.id.cheque_no).setText(chequeNo)
        dialog.findViewById<EditText>(R.id.reference_no).setText(reference)
        if (chequeDate != null) {
            dialog.findViewById<View>(R.id.cheque_date).performClick()
            // The date picker opens in the child fragment manager of the fragment that owns the
            // payment view, which is found from the view itself.
            val pickers = androidx.fragment.app.FragmentManager.findFragment<androidx.fragment.app.Fragment>(payment).childFragmentManager
            waitFor { pickers.fragments.isNotEmpty() }
            pickers.pickDate(chequeDate)
        }
        dialog.findViewById<View>(R.id.button_apply).performClick()
        waitFor { true }
        // Returned so a refused entry can be seen still showing.
        return dialog
    }

    @Test
    fun paymentUploadsThenSignsAndShowsTheReceipt() {
        val app = RuntimeEnvironment.getApplication()
        // Location permission, an enabled GPS provider and a last-known fix stamped with the
        // current time are all set before the flow runs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 3.139; longitude = 101.6869; time = System.currentTimeMillis() })

        val (documents, sheet) = openSheet()
        payOnRow(sheet.requireView(), 0, "400")
        sheet.requireView().findViewById<View>(R.id.proceed_payment_card).performClick()
        advance(500)
        val payment = documents.childFragmentManager.shown<BottomFragmentPayment>("PAYMENT_FRAGMENT").requireView()
        // 400.00 on INV-1001 plus 450.50 on INV-1002.
        assertEquals("850.50", payment.text(R.id.total_amount))

        // With no mode chosen the entry is refused with a toast, and the dialog stays open.
        assertTrue(addPayment(payment, null, "100").isShowing)
        assertEquals("payment mode & pay amount must not be empty", ShadowToast.getTextOfLatestToast())
        addPayment(payment, 0, "100")
        // Mode 1 with bank 0 and a cheque number; bank 0 shows as Maybank on the line.
        addPayment(payment, 1, "700.5", bank = 0, chequeNo = "556677")
        val lines = payment.findViewById<RecyclerView>(R.id.recycle_view)
        // 100 + 700.5 = 800.50, which is short of 850.50.
        assertEquals("800.50", payment.text(R.id.total_payment))
        assertEquals("Maybank", lines.row(1).text(R.id.item_bank))

        payment.findViewById<View>(R.id.make_payment_card).performClick()
        // Payment is refused while the total paid is below the amount due.
        assertEquals("Total Payment is lesser than total amount", ShadowToast.getTextOfLatestToast())
        lines.row(0).findViewById<View>(R.id.item_card).performClick()
        // Tapping a line and confirming removes it: 800.50 - 100 = 700.50.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { lines.adapter!!.itemCount == 1 }
        assertEquals("700.50", payment.text(R.id.total_payment))
        addPayment(payment, 0, "150", reference = "Réf-7")
        // 700.50 + 150 = 850.50, exactly the amount due; the reference with a non-ASCII letter is
        // checked later in the server's report.
        assertEquals("850.50", payment.text(R.id.total_payment))

        payment.findViewById<View>(R.id.make_payment_card).performClick()
        assertEquals("Proceed with payment?", shadowOf(latestDialog()).message.toString())
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // After the positive button the upload runs, and its completion toast comes before the
        // signature dialog.
        waitFor { ShadowToast.getTextOfLatestToast() == "Collection Payment Completed" }
        val sign = latestDialog()
        sign.findViewById<View>(R.id.button_confirm).performClick()
        // Confirming with an empty signature pad is refused.
        assertEquals("Please sign-off before proceed", ShadowToast.getTextOfLatestToast())
        sign.findViewById<SignaturePad>(R.id.signature).stroke()
        sign.findViewById<View>(R.id.button_confirm).performClick()
        val receipt = documents.childFragmentManager.shown<BottomFragmentCollectionView>("COLLECTION_VIEW")
        val documentNo = receipt.requireView().text(R.id.doc_no)
        // The receipt number shown must match the document_no the server reports below.
        assertEquals("OR-0004", documentNo)
        assertEquals("850.50", receipt.requireView().text(R.id.doc_paid_amount))

        receipt.requireView().findViewById<View>(R.id.button_close).performClick()
        waitFor { !documents.isAdded }

        // The server's report has the collection, and INV-1001's balance dropped by what was paid.
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        // JSONObject(session.toString()) parses a fresh copy, so the added fields do not change
        // session itself.
        val report = server.post("collection/list_collection_payment.php", JSONObject(session.toString()).put("collection_date", today).put("args", ""))
        val collection = report.getJSONArray("collection_list").getJSONObject(0)
        assertEquals(documentNo, collection.getString("document_no"))
        assertEquals("850.50", collection.getString("payment_amount"))
        assertEquals("C100", collection.getString("customer_gl_code"))
        // Payment mode entry 1 is the 150 line, added after the 100 line was removed.
        assertEquals("Réf-7", collection.getJSONObject("payment_data").getJSONArray("payment_mode").getJSONObject(1).getString("reference_no"))
        val open = server.post("collection/list_payment_item.php", JSONObject(session.toString()).put("year", thisYear)
            .put("customer_list", org.json.JSONArray().put("C100"))).getJSONArray("payment_item_list")
        // INV-1001 had 1000.00 and 400.00 was paid, leaving 600.00.
        assertEquals("600.00", open.getJSONObject(0).getString("to_pay"))
    }

    @Test
    fun paymentKeepsPointAmountsAndTheChosenChequeDateAndSaysWhenAnUploadIsUnconfirmed() {
        // The default locale and zone are saved and restored in finally, since both are
        // process-wide and would carry into later tests.
        val locale = Locale.getDefault()
        val zone = TimeZone.getDefault()
        // A comma decimal separator.
        Locale.setDefault(Locale.GERMANY)
        try {
            val (documents, sheet) = openSheet()
            // Even under the German locale the sheet shows 1450.50 with a point.
            assertEquals("1450.50", sheet.requireView().text(R.id.total_amount))
            sheet.requireView().findViewById<View>(R.id.proceed_payment_card).performClick()
            advance(500)
            val payment = documents.childFragmentManager.shown<BottomFragmentPayment>("PAYMENT_FRAGMENT").requireView()
            // The picker gives midnight UTC of the day picked.
            val picked = SimpleDateFormat("yyyy-MM-dd").apply { timeZone = TimeZone.getTimeZone("UTC") }.parse("2026-12-31")!!.time
            // Picked in a zone west of UTC.
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
            // In New York the picked UTC midnight falls on the evening before in local time, yet
            // the line must still show the picked day. The zone is reset straight after, so only
            // the pick runs under it.
            addPayment(payment, 1, "1450.5", bank = 0, chequeNo = "556677", chequeDate = picked)
            TimeZone.setDefault(zone)
            // "1450.5" typed with a point is read as 1450.50 under the German locale.
            assertEquals("1450.50", payment.text(R.id.total_payment))
            assertEquals("2026-12-31", payment.findViewById<RecyclerView>(R.id.recycle_view).row(0).text(R.id.item_check_date))

            // With no answer from the server, the payment is not shown as done.
            server.after()
            // The rule's after() was just called, so this upload goes unanswered.
            payment.findViewById<View>(R.id.make_payment_card).performClick()
            latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The toast reports the payment as unconfirmed rather than completed.
            waitFor { ShadowToast.getTextOfLatestToast() == "Collection payment not confirmed, please check the collection report" }
        } finally {
            Locale.setDefault(locale)
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun rebuiltScreenClosesTheDialogsThatLostTheirValues() {
        val (documents, sheet) = openSheet()
        sheet.requireView().findViewById<View>(R.id.proceed_payment_card).performClick()
        advance(500)
        documents.childFragmentManager.shown<BottomFragmentPayment>("PAYMENT_FRAGMENT")

        // recreate rebuilds the activity, and the restored customer list is the only one in the
        // new fragment manager.
        val restored = controller.recreate().get().supportFragmentManager.fragments.filterIsInstance<FragmentCustomerList>().single()
        // The documents dialog must be removed after the rebuild, which also takes down the
        // payment sheet nested under it.
        waitFor { restored.childFragmentManager.findFragmentByTag("COLLECTION_LIST") == null }
    }
}
