package com.priretor.collectionapp.classes

import android.app.Activity
import android.content.Context
import java.io.File

/**
 * Every file lives in the app's private files directory as <folder>/<name>, for example
 * GENERAL/company.json. Folders are made on the first write.
 */
class HandlerFiles(var context: Context, var activity: Activity) {

    private fun fileOf(folder: String, name: String): File = File(File(context.filesDir, folder), name)

    fun writeFile(folder: String, name: String, text: String) {
        val file = fileOf(folder, name)
        file.parentFile?.mkdirs()
        file.writeText(text)
    }

    /**
     * Returns "" when the file does not exist.
     */
    fun readFile(folder: String, name: String): String {
        val file = fileOf(folder, name)
        return if (file.exists()) file.readText() else ""
    }

    fun writeFileByteArray(folder: String, name: String, bytes: ByteArray) {
        val file = fileOf(folder, name)
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
    }

    fun checkFileExist(folder: String, name: String): Boolean {
        return fileOf(folder, name).exists()
    }

    /**
     * Returns null when the file does not exist.
     */
    fun retrieveFile(folder: String, name: String): File? {
        val file = fileOf(folder, name)
        return if (file.exists()) file else null
    }
}
