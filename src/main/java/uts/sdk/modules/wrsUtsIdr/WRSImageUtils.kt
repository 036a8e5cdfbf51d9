/*
 * Static helpers that convert Bitmaps to and from Base64 text, load them from a file path or an
 * http(s) URL, and write them to disk. Every method except bitmap2Base64 catches its own failures:
 * the loaders log the error and return null, and saveBitmap prints the stack trace and returns
 * normally. Compression always uses quality 100, and the listener uses saveBitmap to store card
 * photos.
 */
package uts.sdk.modules.wrsUtsIdr

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import io.dcloud.uts.console
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

open class WRSImageUtils {
    companion object {
        fun bitmap2Base64(bitmap: Bitmap, format: Bitmap.CompressFormat): String {
            val baos: ByteArrayOutputStream = ByteArrayOutputStream();
            // Lossless formats such as PNG ignore the quality value of 100.
            bitmap.compress(format, 100, baos);
            val bitmapBytes: ByteArray = baos.toByteArray();
            return Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
        }

        fun base642Bitmap(base64Info: String): Bitmap? {
            var bitmap:Bitmap? = null;
            try {
                // Base64.decode throws on malformed input, and decodeByteArray returns null for
                // bytes that are not an image; both cases end in a null result.
                var bytes: ByteArray = Base64.decode(base64Info, Base64.DEFAULT)
                bitmap =  BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } catch (e: Exception) {
                console.log(e.toString(), " at uni_modules/wrs-uts-idr/utssdk/app-android/image_utils.uts:28")
            }
            return bitmap;
        }

        fun getBitmap(path: String): Bitmap? {
            var image:Bitmap? = null;
            // This is a prefix check, so https URLs also take the network branch; anything else is
            // treated as a local file path.
            val isNet = path.startsWith("http")

            if(isNet) {
                try {
                    val url = URL(path)
                    val conn = url.openConnection() as HttpURLConnection
                    // The content length is -1 when the server does not send one, and that case
                    // falls back to the default buffer.
                    val total = conn.getContentLength()
                    conn.connect()

                    val input = conn.inputStream
                    // 长度未知时使用默认缓冲区大小
                    val buffer = if (total > 0) BufferedInputStream(input, total) else BufferedInputStream(input)
                    image = BitmapFactory.decodeStream(buffer)
                    buffer.close()
                    input.close()
                } catch (e: Exception) {
                    console.log(e.toString(), " at uni_modules/wrs-uts-idr/utssdk/app-android/image_utils.uts:49")
                }
            } else {
                // decodeFile returns null when the file is missing or cannot be decoded.
                image = BitmapFactory.decodeFile(path)
            }

            return image;
        }

        fun saveBitmap(bm: Bitmap, filePath: String) {
            try {
                val myCaptureFile:File = File(filePath) //filePath ：转出图片的完整地址
                myCaptureFile.deleteOnExit();
                val dirFile:File = myCaptureFile.getParentFile();
                // Creates any missing parent directories, so a newly set saveImgDir works on the
                // first save.
                if(!dirFile.exists()){
                    dirFile.mkdirs()
                }

                val bos = FileOutputStream(myCaptureFile)
                var format = Bitmap.CompressFormat.JPEG
                // The format follows the extension after lowercasing, so "a.PNG" is saved as PNG,
                // and every other path, including the listener's .jpg names, is saved as JPEG.
                if (filePath.lowercase(Locale.ROOT).endsWith("png")) {
                    format = Bitmap.CompressFormat.PNG
                }
                bm.compress(format, 100, bos)
                bos.flush()
                bos.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
