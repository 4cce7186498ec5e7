/*
 * Shrinks bitmaps in four ways: by re-encoding as JPEG at falling quality until a KB target is
 * met, by scaling with a Matrix factor, by decoding with a lighter pixel config, and by scaling or
 * subsampling to a target resolution. Each InputStream overload except compress decodes the stream
 * once with BitmapFactory and passes the Bitmap to its Bitmap overload. The compress overloads
 * decode twice instead: first they read only the bounds, then they decode with ARGB_4444 and an
 * inSampleSize from computeSampleSize.
 */
package com.galnetra.magic.live.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream

//根据目标尺寸压缩图片
fun compressSize(bitmap: Bitmap, aimSize: Long): Bitmap {
    // Negative targets are clamped to 1 KB; zero is kept, so the loop keeps lowering quality until
    // the output fits or the quality reaches zero.
    val size = if (aimSize < 0) 1 else aimSize

    // Holds one encoding attempt at a time; reset clears it before each retry, so only the latest
    // quality is measured.
    val baos = ByteArrayOutputStream()
    var quality = 100
    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)

    // Size is compared in whole KB after integer division, so a 1023-byte result counts as 0 KB.
    // Quality falls 100, 90, 80 and so on, and stops at zero if the target is never reached.
    while (baos.toByteArray().size / 1024 > size && quality > 0) {
        //重置baos即清空
        baos.reset()
        //每次都减少10
        quality -= 10
        //压缩quality%，把压缩后的数据存放到baos中
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
    }

    // The result is decoded from the last JPEG bytes, so it carries the quality loss but keeps the
    // source width and height.
    val bais = ByteArrayInputStream(baos.toByteArray())
    return BitmapFactory.decodeStream(bais, null, null)!!
}

//根据目标尺寸压缩图片
fun compressSize(ins: InputStream, aimSize: Long): Bitmap {
    val bitmap = BitmapFactory.decodeStream(ins)
    return compressSize(bitmap, aimSize)
}

//根据比例压缩图片
fun compressMatrix(bitmap: Bitmap, scale: Float): Bitmap {
    val matrix = Matrix()
    matrix.setScale(scale, scale)
    // A scale of 0.5 turns a 400x300 bitmap into 200x150, and filter true smooths the resampled
    // pixels.
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}

//根据比例压缩图片
fun compressMatrix(ins: InputStream, scale: Float): Bitmap {
    val bitmap = BitmapFactory.decodeStream(ins)
    return compressMatrix(bitmap, scale)
}

//根据格式压缩图片
fun compressConfig(ins: InputStream, config: Bitmap.Config): Bitmap? {
    val options = BitmapFactory.Options()
    // ARGB_4444 uses 2 bytes per pixel instead of 4. Any config other than ARGB_8888 is passed
    // through as given.
    options.inPreferredConfig = if (config == Bitmap.Config.ARGB_8888) Bitmap.Config.ARGB_4444 else config //降低图片从ARGB888到ARGB4444
    return BitmapFactory.decodeStream(ins, null, options)
}

//根据分辨率压缩图片
fun compressScale(bitmap: Bitmap, width: Int, height: Int): Bitmap {
    // Width and height are applied exactly, so the aspect ratio changes unless the caller passes
    // matching values.
    return Bitmap.createScaledBitmap(bitmap, width, height, true)
}

//根据分辨率压缩图片
fun compressScale(ins: InputStream, width: Int, height: Int): Bitmap {
    val bitmap = BitmapFactory.decodeStream(ins)
    return compressScale(bitmap, width, height)
}

//根据分辨率压缩图片
fun compress(ins: InputStream, width: Int, height: Int): Bitmap {
    //流只能读取一次，先读入内存以便解码两次
    val bytes = ins.readBytes()
    val options = BitmapFactory.Options()
    options.inJustDecodeBounds = true //只读图片大小，返回为空
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) //为了读到图片高度和宽度，但是避免内存溢出的问题

    // The bounds pass filled outWidth and outHeight. inJustDecodeBounds must be cleared after
    // this, or the second decode would return no pixels.
    options.inSampleSize = computeSampleSize(options, width, height)
    options.inJustDecodeBounds = false
    options.inPreferredConfig = Bitmap.Config.ARGB_4444

    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)!!
}

//根据分辨率压缩图片
fun compress(bytes: ByteArray, width: Int, height: Int): Bitmap? {
    // Empty input returns null before decoding. Unlike the stream overload, this one reports a
    // failed decode as null.
    if (bytes.isEmpty())
        return null
    val options = BitmapFactory.Options()
    options.inJustDecodeBounds = true
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)

    options.inSampleSize = computeSampleSize(options, width, height)
    options.inJustDecodeBounds = false
    options.inPreferredConfig = Bitmap.Config.ARGB_4444
    try {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    } catch (e: Exception) {
        return null
    }
}

/**
 * Example with a 4000x3000 image and a 1000x750 target: the halves are 2000x1500. With 1 the
 * halves still fit the target, so the value becomes 2. With 2 they give 1000x750, which still
 * fits, so it becomes 4. With 4 they give 500x375, which is too small, so 4 is returned and the
 * decode is 1000x750.
 */
private fun computeSampleSize(options: BitmapFactory.Options, aimWidth: Int, aimHeight: Int): Int {
    val height = options.outHeight
    val width = options.outWidth
    var inSampleSize = 1
    // The loop only doubles while the next sampled size stays at or above the target in both
    // sides. An image that already fits gets 1.
    if (height > aimHeight || width > aimWidth) {
        var halfHeight = height shr 1
        var halfWidth = width shr 1
        while (halfHeight / inSampleSize >= aimHeight && halfWidth / inSampleSize >= aimWidth) {
            inSampleSize *= 2
        }
    }
    return inSampleSize
}
