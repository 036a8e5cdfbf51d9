/*
 * Checks WRSImageUtils' conversions on a 3 by 2 bitmap under Robolectric. It covers base64 in both
 * directions, saving with the format chosen from the file name, and loading from a file path or
 * from an HTTP URL served by a local server.
 */
package uts.sdk.modules.wrsUtsIdr

import android.graphics.Bitmap
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBitmapFactory
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class WRSImageUtilsTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888)

    @Test
    fun base64RoundTripAndMalformedGivesNull() {
        val back = WRSImageUtils.base642Bitmap(WRSImageUtils.bitmap2Base64(bitmap, Bitmap.CompressFormat.PNG))!!
        assertEquals(listOf(3, 2), listOf(back.width, back.height))
        // A single character is not valid base64, so the result is null instead of an exception.
        assertNull(WRSImageUtils.base642Bitmap("A"))
    }

    @Test
    fun saveBitmapPicksPngForNamesEndingInPngElseJpeg() {
        WRSImageUtils.saveBitmap(bitmap, folder.root.path + "/a.PNG")
        WRSImageUtils.saveBitmap(bitmap, folder.root.path + "/a.jpg")
        // 0x89 starts PNG data and 0xFF starts JPEG data, so the upper-case .PNG name still picks
        // PNG.
        assertEquals(0x89.toByte(), File(folder.root, "a.PNG").readBytes()[0])
        assertEquals(0xFF.toByte(), File(folder.root, "a.jpg").readBytes()[0])
        WRSImageUtils.saveBitmap(bitmap, "bare.png")
        // A name with no folder part writes no file.
        assertFalse(File("bare.png").exists())
    }

    @Test
    fun getBitmapReadsFileOrHttpAndMissingFileGivesNull() {
        val file = File(folder.root, "a.png")
        WRSImageUtils.saveBitmap(bitmap, file.path)
        assertEquals(3, WRSImageUtils.getBitmap(file.path)!!.width)
        // Robolectric's default decoder makes up a bitmap for a missing file unless told to fail as a device does.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        assertNull(WRSImageUtils.getBitmap(folder.root.path + "/missing.png"))
        // Port 0 lets the system pick a free port, which is read back below from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/a.png") {
            it.sendResponseHeaders(200, file.length())
            it.responseBody.use { body -> body.write(file.readBytes()) }
        }
        server.start()
        try {
            assertEquals(3, WRSImageUtils.getBitmap("http://127.0.0.1:${server.address.port}/a.png")!!.width)
        } finally {
            // Placed in finally so the server stops even when the assertion fails.
            server.stop(0)
        }
    }
}
