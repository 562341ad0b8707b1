package com.priretor.collectionapp

import java.util.Comparator

/**
 * Sorts the sheet's rows by the text of their date.
 */
class BottomFragmentCollectionDateComparator : Comparator<BottomFragmentCollection.ItemArrayList> {
    override fun compare(a: BottomFragmentCollection.ItemArrayList, b: BottomFragmentCollection.ItemArrayList): Int {
        return compareValues(a.date, b.date)
    }
}
