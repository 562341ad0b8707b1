/*
 * Keeps bitmaps as JPEG files named after a picture name inside a private app directory called
 * imageDir. It can save, check, fetch, decode and delete those files. It also turns bitmaps from
 * content URIs, HTTP URLs and Base64 strings into Bitmap objects, and back into Base64. Each
 * method rebuilds the directory path from the context, so the only shared state is the files on
 * disk. Reading methods find a picture only after saveFile has written it under the same name.
 */
package com.priretor.collectionapp.classes

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class HandlerPhoto(var context: Context, var activity: Activity){


    /**
     * Rotates the bitmap, then writes it at JPEG quality 50. It returns true only when a new file
     * was written. An existing file or an IOException gives false.
     */
    fun saveFile(b: Bitmap, picName:String?, rotation:Float) : Boolean {
        var rotate = rotation
        val matrix = Matrix()
        matrix.postRotate(rotate)
        // A 400x300 bitmap rotated by 90 comes out 300x400. The true flag turns on filtering for
        // smoother rotated pixels.
        val bmpSend = Bitmap.createBitmap(b, 0, 0, b.width, b.height, matrix, true)
        val cw = ContextWrapper(context)
        val directory = cw.getDir("imageDir", Context.MODE_PRIVATE)
        Log.d("DIR", directory.absolutePath.toString())
        // A null picName becomes the file name null.jpg through the string template.
        val mypath = File(directory, "$picName.jpg")
        // Existing files are never overwritten. To replace a picture, call removeImage first.
        return if(!mypath.exists()) {
            var fos: FileOutputStream? = null
            Log.d("path", mypath.toString())
            try {
                fos = FileOutputStream(mypath)
                // Use the compress method on the BitMap object to write image to the OutputStream
                bmpSend.compress(Bitmap.CompressFormat.JPEG, 50, fos)
                fos.flush()
                fos.close()
            } catch (e: IOException) {
                // Closed and removed, so a partial file does not block the next save.
                runCatching { fos?.close() }
                mypath.delete()
                return false
            }
            true
        }else{
            false
        }
    }


     fun checkFileExist(picName: String?): Boolean {
        val cw = ContextWrapper(context)
        val directory = cw.getDir("imageDir", Context.MODE_PRIVATE)
        val mypath = File(directory, "$picName.jpg")
        return mypath.exists()
    }

    /**
     * Returns the path whether or not the file exists. Callers check with checkFileExist.
     */
    fun getImage(picName: String?):File {
        val cw = ContextWrapper(context)
        val directory = cw.getDir("imageDir", Context.MODE_PRIVATE)
        val mypath = File(directory,"$picName.jpg")
        Log.d("path", mypath.toString())
        return mypath
    }

    /**
     * Returns null when the file is missing or cannot be decoded as an image.
     */
    fun getImageAsBitmap(picName: String?):Bitmap?{
        var b: Bitmap? = null
        val cw = ContextWrapper(context)
        val directory = cw.getDir("imageDir", Context.MODE_PRIVATE)
        val mypath = File(directory, "$picName.jpg")
        if(mypath.exists()){
            Log.d("path", mypath.toString())
            val img: String = mypath.path
            b = BitmapFactory.decodeFile(img)
        }
        return b
    }

    @Throws(IOException::class)
    fun getBitmapFromUri(uri: Uri): Bitmap? {
        val parcelFileDescriptor: ParcelFileDescriptor? =
            context.contentResolver.openFileDescriptor(uri, "r")
        // If the resolver returns no descriptor, the !! throws NullPointerException.
        val fileDescriptor = parcelFileDescriptor!!.fileDescriptor
        val image = BitmapFactory.decodeFileDescriptor(fileDescriptor)
        parcelFileDescriptor.close()
        return image
    }

    /**
     * Returns null on any IOException or when the response body is not a decodable image.
     */
    fun getBitmapFromUrl(url: URL): Bitmap? {
        var bmp: Bitmap? = null
        try {
            val connection: HttpURLConnection?
            connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            try {
                // use closes the stream, and the finally block disconnects even if decoding
                // throws.
                bmp = connection.inputStream.use { BitmapFactory.decodeStream(it) }
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return bmp
    }

    fun getBytesFromBitmap(bitmap: Bitmap): ByteArray? {
        val stream = ByteArrayOutputStream()
        // Uses quality 70, unlike the 50 used by saveFile.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream)
        return stream.toByteArray()
    }

    fun convertBitmapToString(bitmap: Bitmap): String? {
        // NO_WRAP produces one line with no newlines. The DEFAULT flag in convertStringToBitmap
        // still decodes that.
        val imageStr: String = Base64.encodeToString(getBytesFromBitmap(bitmap), Base64.NO_WRAP)
        return imageStr
    }

    fun convertStringToBitmap(imageStr:String):Bitmap?{
        val  decodedString: ByteArray = Base64.decode(imageStr, Base64.DEFAULT)
        // decodeByteArray yields null when the bytes are not an image.
        val  decodedByte: Bitmap? = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
        return decodedByte;
    }


    /**
     * Deleting a file that is not there does nothing. The result of delete is ignored.
     */
    fun removeImage(picName: String) {
        val cw = ContextWrapper(context)
        val directory: File = cw.getDir("imageDir", Context.MODE_PRIVATE)
        if(directory.isDirectory){
            val path = File(directory,"$picName.jpg")
            path.delete()
        }
    }

    fun removeAllImages(){
        val cw = ContextWrapper(context)
        val directory: File = cw.getDir("imageDir", Context.MODE_PRIVATE)
        if(directory.isDirectory){
            // Only direct entries are deleted. A subdirectory that is not empty stays, because
            // File.delete fails on it.
            val children = directory.list()
            val length: Int = children.size
            for (i in 0 until length) {
                File(directory, children[i]).delete()
            }
        }
    }

}
