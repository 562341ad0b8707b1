package com.priretor.collectionapp.classes

import android.graphics.Bitmap
import android.graphics.Color

object Utils {

    /**
     * The ESC/POS raster command GS v 0 for the bitmap: the header 1D 76 30 00, the width in bytes
     * and the height in dots (each low byte first), then one bit per pixel, most significant bit
     * first. A pixel prints when it is mostly opaque and darker than mid grey.
     */
    fun decodeBitmap(bitmap: Bitmap): ByteArray {
        val bytesPerRow = (bitmap.width + 7) / 8
        val height = bitmap.height
        val data = ByteArray(8 + bytesPerRow * height)
        data[0] = 0x1D
        data[1] = 0x76
        data[2] = 0x30
        data[3] = 0x00
        data[4] = (bytesPerRow % 256).toByte()
        data[5] = (bytesPerRow / 256).toByte()
        data[6] = (height % 256).toByte()
        data[7] = (height / 256).toByte()
        for (y in 0 until height) {
            for (x in 0 until bitmap.width) {
                val pixel = bitmap.getPixel(x, y)
                val luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000
                if (Color.alpha(pixel) >= 128 && luminance < 128) {
                    val index = 8 + y * bytesPerRow + x / 8
                    data[index] = (data[index].toInt() or (0x80 shr (x % 8))).toByte()
                }
            }
        }
        return data
    }
}
