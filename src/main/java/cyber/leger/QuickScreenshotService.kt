/*
 * The accessibility service that takes the quick entry's screenshots (Android 11+). It does nothing
 * with accessibility events; the overlay reaches the connected instance through the companion.
 */
package cyber.leger

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.hardware.HardwareBuffer
import android.util.Base64
import android.view.Display
import android.view.accessibility.AccessibilityEvent
import java.io.ByteArrayOutputStream

open class QuickScreenshotService : AccessibilityService() {
    override fun onServiceConnected() { connected = this }
    override fun onUnbind(intent: Intent?): Boolean {
        connected = null
        return super.onUnbind(intent)
    }
    override fun onDestroy() {
        connected = null
        super.onDestroy()
    }
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}

    /** Screenshots the default display and hands done a Base64 JPEG of it, or null when that fails. */
    fun capture(done: (String?) -> Unit) = takeScreenshot(Display.DEFAULT_DISPLAY, mainExecutor, object : TakeScreenshotCallback {
        override fun onSuccess(result: ScreenshotResult) =
            done(runCatching { result.hardwareBuffer.use { jpeg(pixels(it, result.colorSpace)) } }.getOrNull())
        override fun onFailure(errorCode: Int) = done(null)
    })

    /** The screenshot's pixels, a hardware bitmap (a test host supplies its own here). */
    protected open fun pixels(buffer: HardwareBuffer, space: ColorSpace): Bitmap = checkNotNull(Bitmap.wrapHardwareBuffer(buffer, space))

    private fun jpeg(screen: Bitmap): String {
        // Hardware bitmaps cannot be compressed, so a software copy is encoded.
        val copy = screen.copy(Bitmap.Config.ARGB_8888, false)
        screen.recycle()
        return try {
            ByteArrayOutputStream().use { out ->
                check(copy.compress(Bitmap.CompressFormat.JPEG, 85, out))
                Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            }
        } finally {
            copy.recycle()
        }
    }

    companion object {
        /** The instance the system has connected, or null while the service is off. */
        var connected: QuickScreenshotService? = null
            private set
    }
}
