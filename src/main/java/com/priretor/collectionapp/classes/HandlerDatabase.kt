/*
 * Manages the SQLite database ch_collection.db at schema version 2, with a setting table and a
 * user table that are each seeded with one blank row when first created. Callers work through
 * generic methods that take a table name: insert a row, read all rows or filtered rows as a
 * Cursor, update by ID or the whole table, and delete by ID or all rows. Each method opens
 * writableDatabase itself. Returned Cursors stay open for the caller to close.
 */
package com.priretor.collectionapp.classes

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class HandlerDatabase(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, 2) {

    /**
     * Runs on first open and again from onUpgrade. IF NOT EXISTS and the empty-table checks keep a
     * repeat call from adding tables or a second seed row.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS setting ( ID INTEGER  PRIMARY KEY ASC, PRINTER_NAME VARCHAR default '',  PAPER_SIZE VARCHAR default '' );")

        val res = db.rawQuery("SELECT * FROM setting", null)
        // moveToFirst returns false only for an empty table, so the blank row is added just once;
        // the whole-table updateData then has a row to change.
        if (!res.moveToFirst()) {
            var contentValues: ContentValues = ContentValues()
            contentValues.put("PRINTER_NAME", "")
            contentValues.put("PAPER_SIZE", "") //These Fields should be your String values of actual column names
            db.insert("setting", null, contentValues);
        }
        res.close()

        // IS_LOGIN starts as 'NO', and IMAGE is a BLOB column seeded with an empty string.
        db.execSQL("CREATE TABLE IF NOT EXISTS user ( ID INTEGER  PRIMARY KEY ASC, USERID VARCHAR default '',  USERNAME VARCHAR default '',  FULLNAME VARCHAR default '',  EMAIL VARCHAR default '',  CONTACT VARCHAR default '',  COMPANY VARCHAR default '',  BRANCH VARCHAR default '',  WAREHOUSE VARCHAR default '',  ZONE VARCHAR default '',  IMAGE BLOB default '',  TOKEN VARCHAR default '',  FIREBASE VARCHAR default '',  IS_LOGIN VARCHAR default 'NO' );")

        val ress = db.rawQuery("SELECT * FROM user", null)
        if (!ress.moveToFirst()) {
            var contentValues: ContentValues = ContentValues()
            contentValues.put("USERID", "")
            contentValues.put("USERNAME", "")
            contentValues.put("FULLNAME", "")
            contentValues.put("EMAIL", "")
            contentValues.put("CONTACT", "")
            contentValues.put("COMPANY", "")
            contentValues.put("BRANCH", "")
            contentValues.put("WAREHOUSE", "")
            contentValues.put("ZONE", "")
            contentValues.put("IMAGE", "")
            contentValues.put("TOKEN", "")
            contentValues.put("FIREBASE", "")
            contentValues.put("IS_LOGIN", "NO")  //These Fields should be your String values of actual column names
            db.insert("user", null, contentValues);
        }
        ress.close()

    }

    /**
     * Only user is dropped and rebuilt. setting survives because onCreate skips the existing table
     * and its row, so after an upgrade the user data is back to one blank row.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS user")
        onCreate(db)
    }

    fun insertData(dataValue: ContentValues, tableName: String) {
        val db = this.writableDatabase
        db.insert(tableName, null, dataValue);
    }

    /**
     * The Cursor is left open for the caller to close.
     */
    fun getAllData(tableName: String): Cursor {
        val db = this.writableDatabase
        val res = db.rawQuery("select * from " + tableName + " ", null)
        return res
    }

    /**
     * whereCls goes into the SQL as written, so getData("IS_LOGIN = 'YES'", "user") runs select *
     * from user where IS_LOGIN = 'YES', with the caller supplying any quoting.
     */
    fun getData(whereCls: String, tableName: String): Cursor {
        val db = this.writableDatabase
        val res = db.rawQuery("select * from " + tableName + " where " + whereCls + " ", null)
        return res
    }

    /**
     * Matches rows on the ID column and returns true whatever number of rows changed.
     */
    fun updateData(dataValue: ContentValues, tableName: String, id: String): Boolean {
        val db = this.writableDatabase
        db.update(tableName, dataValue, "ID = ?", arrayOf<String>(id));
        return true
    }

    /**
     * A null where clause updates every row; with only the seeded row present, that one row is
     * rewritten.
     */
    fun updateData(dataValue: ContentValues, tableName: String): Boolean {
        val db = this.writableDatabase
        db.update(tableName, dataValue, null, null);
        return true
    }

    /**
     * Returns the number of rows deleted, which is 0 when no row has that ID.
     */
    fun deleteData(id: String, tableName: String): Int {
        val db = this.writableDatabase
        return db.delete(tableName, "ID = ?", arrayOf<String>(id));
    }

    /**
     * Also removes the seeded row, so a whole-table updateData changes nothing until a row is
     * inserted again.
     */
    fun deleteAll(tableName: String) {
        val db = this.writableDatabase
        db.execSQL("delete from " + tableName);
    }

    companion object {
        val DATABASE_NAME = "ch_collection.db"
    }
}
