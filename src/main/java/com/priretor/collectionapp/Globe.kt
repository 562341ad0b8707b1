package com.priretor.collectionapp

/**
 * One drop-down entry: the list shows the name and the code is kept as id.
 */
class Globe(var id: String, var name: String) {
    override fun toString(): String {
        return name
    }
}
