package com.priretor.collectionapp

import java.util.Comparator

/**
 * Sorts ledger documents by the text of their date.
 */
class DialogFragmentCollectionListDateComparator : Comparator<DialogFragmentCollectionList.ItemArrayList> {
    override fun compare(a: DialogFragmentCollectionList.ItemArrayList, b: DialogFragmentCollectionList.ItemArrayList): Int {
        return compareValues(a.date, b.date)
    }
}
