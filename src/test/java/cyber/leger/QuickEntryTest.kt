/*
 * Tests quick entry end to end: the screenshot accessibility service, the floating overlay
 * service, and the draft MainActivity's editor shows. Before each test, overlays are allowed,
 * QuickScreenshotService is listed as an enabled accessibility service, and a Screens instance is
 * created and connected. The overlay is built from the intent the activity starts or from one made
 * by hand, and a tap on its button produces a QuickDraft through QuickEntry.draft, which tap
 * polls. QuickEntry.overlay tells which account's overlay is running and is null once the service
 * is destroyed. Native graphics mode lets drawText paint real glyphs into the sample receipt.
 */
package cyber.leger

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorSpace
import android.graphics.Paint
import android.hardware.HardwareBuffer
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Quick entry from MainActivity against the stand-ins: the 一键识图 page, the overlay, the screenshot and recognition. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QuickEntryTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var screens: Screens

    /** The accessibility service as the system connects it; Robolectric's 1x1 screenshot cannot be wrapped, so a test may supply pixels. */
    class Screens : QuickScreenshotService() {
        /**
         * When set, these pixels replace the capture; null falls back to super.pixels.
         */
        var image: Bitmap? = null
        /**
         * Exposes onServiceConnected so setup can run the system's connection step by hand.
         */
        fun connect() = onServiceConnected()
        override fun pixels(buffer: HardwareBuffer, space: ColorSpace) = image ?: super.pixels(buffer, space)
    }

    /**
     * A 640×240 white bitmap with two lines of text, the second holding the amount 12.80 that
     * recognition is expected to find.
     */
    private fun receipt() = Bitmap.createBitmap(640, 240, Bitmap.Config.ARGB_8888).also {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 44f }
        Canvas(it).run { drawColor(Color.WHITE); drawText("付款成功", 48f, 86f, paint); drawText("实际支付 ¥12.80", 48f, 175f, paint) }
    }

    @Before
    fun grant() {
        ShadowSettings.setCanDrawOverlays(true)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, QuickScreenshotService::class.java).flattenToString())
        // setupService creates the service, and connect then runs its connection step.
        screens = Robolectric.setupService(Screens::class.java).apply { connect() }
    }

    private fun signIn(): String {
        val email = Host.newEmail()
        Host.account(email, "password123")
        Host.signIn(rule, email, "password123")
        // The session key is what overlay intents carry as quickAccount and what a draft's account
        // is compared with.
        return rule.activity.model.state.value.key!!
    }

    /**
     * create, then startCommand with flags 0 and start id 1, runs the service's start path on the
     * given intent.
     */
    private fun overlay(intent: Intent): ServiceController<QuickOverlayService> =
        Robolectric.buildService(QuickOverlayService::class.java, intent).create().startCommand(0, 1)

    /**
     * The floating button is the only ImageView in the window manager; the result is null once the
     * overlay is gone.
     */
    private fun button() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        .views.filterIsInstance<ImageView>().singleOrNull()

    /**
     * Down at (500, 500), then move and up at (500 + dx, 500 + dy); with dx and dy both 0 this is
     * a tap.
     */
    private fun drag(view: View, dx: Float, dy: Float) =
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_UP to 1f)
            .forEach { (action, f) -> view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 500 + dx * f, 500 + dy * f, 0)) }

    /** Taps the floating button and waits for the draft it hands the editor. */
    private fun tap(): QuickDraft {
        // The old draft is compared by identity, so the wait ends only when a new draft object is
        // posted, even one with equal contents.
        val before = QuickEntry.draft.value
        // A person's tap puts the app in touch mode; in keyboard mode the editor's initial focus keeps Compose from idling.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        drag(button()!!, 0f, 0f)
        // Each poll runs the main looper so that posted work moves forward.
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); QuickEntry.draft.value !== before }
        return QuickEntry.draft.value!!
    }

    @Test
    fun theOverlayRecognizesAScreenshotIntoTheEditorAndTurnsOff() {
        val key = signIn()
        rule.onNode(hasText("我的") and hasClickAction()).performClick()
        rule.onNodeWithText("一键识图").performClick()
        rule.onNodeWithText("用示例小票测试").performClick()
        Host.waitFor(rule, "测试通过")
        rule.onNodeWithText("开启识图悬浮球").performClick()
        val started = shadowOf(rule.activity).nextStartedService
        // The service intent carries the signed-in session key as quickAccount.
        assertEquals(key, started.getStringExtra("quickAccount"))
        val service = overlay(started)
        assertEquals(key, QuickEntry.overlay.value)
        // The service must be running in the foreground with a notification posted.
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        Host.waitFor(rule, "悬浮球已开启")

        screens.image = receipt()
        val draft = tap()
        assertEquals(key, draft.account)
        // Recognition reads 12.80 as 1280 minor units of expense, and MainActivity is started to
        // show the draft.
        assertEquals(QuickOutcome("识别到支出 ¥12.80，请核对后保存", QuickPayment(1280, "expense")), draft.outcome)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        Host.waitFor(rule, "识别到支出 ¥12.80，请核对后保存")

        // Toggling for the same account stops the service; once it is destroyed, overlay is null
        // and the button is removed.
        rule.runOnUiThread { rule.activity.toggleOverlay(key) }
        assertEquals(QuickOverlayService::class.java.name, shadowOf(rule.activity).nextStoppedService.component?.className)
        service.destroy()
        assertNull(QuickEntry.overlay.value)
        assertNull(button())
    }

    @Test
    fun dragsMoveOrStopAndFailuresLeaveTheAmountToFill() {
        val key = signIn()
        // Another account's overlay may not spend this session.
        screens.image = receipt()
        // This overlay belongs to account other while the session is key's, so its draft carries
        // other and recognition fails even on a readable receipt.
        val other = overlay(Intent(app, QuickOverlayService::class.java).putExtra("quickAccount", "other"))
        val failed = tap()
        assertEquals("other", failed.account)
        assertEquals(QuickOutcome("识别失败，请手动填写"), failed.outcome)
        other.destroy()
        assertNull(QuickEntry.overlay.value)

        val service = overlay(Intent(app, QuickOverlayService::class.java).putExtra("quickAccount", key))
        // Robolectric's real screenshot cannot be wrapped: a failed capture.
        screens.image = null
        // A failed capture gives an outcome with no payment, leaving the amount to be filled in by
        // hand.
        assertEquals(QuickOutcome("识别失败，请手动填写"), tap().outcome)
        val button = button()!!
        val y = (button.layoutParams as WindowManager.LayoutParams).y
        // A mostly vertical drag of 120 moves the button down by exactly 120.
        drag(button, 5f, 120f)
        assertEquals(y + 120, (button.layoutParams as WindowManager.LayoutParams).y)
        // A 300 rightward drag leaves the service running; a 300 leftward drag makes it stop
        // itself.
        drag(button, 300f, 0f)
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        drag(button, -300f, 10f)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
    }
}
