package com.priretor.collectionapp

import java.util.Comparator

/**
 * Sorts by date; any element that is not an ItemArrayList fails its cast and throws.
 */
class DialogFragmentCollectionListDateComparator<T>: Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        a as DialogFragmentCollectionList.ItemArrayList
        b as DialogFragmentCollectionList.ItemArrayList
        return compareValues(a.date, b.date)
    }
}
