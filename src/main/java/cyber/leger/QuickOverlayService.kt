/*
 * The foreground service behind the quick entry's floating button. A tap screenshots the screen,
 * recognizes it with the account's session and opens MainActivity's editor pre-filled through
 * QuickEntry.draft; a vertical drag moves the button along the right edge, and an inward swipe
 * turns it off.
 */
package cyber.leger

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.ImageView
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds one share of the model from QuickEntry between onCreate and onDestroy. Every start goes to
 * the foreground and names the account, but each instance adds the overlay button only once.
 */
class QuickOverlayService : Service() {
    /**
     * Main-thread scope for the work a tap starts. onDestroy cancels it, so an open still in
     * flight when the service stops is cancelled before it reaches the editor.
     */
    private val scope = MainScope()
    private lateinit var model: LedgerModel
    private lateinit var windows: WindowManager
    private var button: ImageView? = null
    private var account: String? = null

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        // Paired with QuickEntry.release in onDestroy, so the model lives on while MainActivity or
        // this service still holds it.
        model = QuickEntry.acquire(application)
        windows = getSystemService(WINDOW_SERVICE) as WindowManager
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notifications = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notifications.createNotificationChannel(NotificationChannel("quick", "一键识图", NotificationManager.IMPORTANCE_LOW))
        // Entered before the account check, so a start without the extra still goes to the
        // foreground before it stops itself.
        startForeground(1, Notification.Builder(this, "quick").setSmallIcon(R.drawable.ic_quick_scan)
            .setContentTitle("薄荷账本").setContentText("一键识图已开启，点悬浮球识别当前屏幕").build())
        // A missing extra returns before the assignment, which leaves any earlier account in
        // place, and stops the service. START_NOT_STICKY keeps the system from restarting the
        // service after a kill.
        account = intent?.getStringExtra("quickAccount") ?: return START_NOT_STICKY.also { stopSelf() }
        QuickEntry.overlay.value = account
        // A later start for another account only switches account; the existing button then scans
        // for that one.
        if (button == null) addButton()
        return START_NOT_STICKY
    }

    private fun addButton() {
        // 48 dp in pixels: at density 2.75 that is 132, and the button starts four sizes (528 px)
        // below the top at the right edge.
        val size = (48 * resources.displayMetrics.density).toInt()
        val slop = ViewConfiguration.get(this).scaledTouchSlop
        val params = WindowManager.LayoutParams(
            size, size, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP or Gravity.END; y = size * 4 }
        // Gesture state shared across the touch listener's calls; dx and dy are measured from the
        // last ACTION_DOWN.
        var downX = 0f
        var downY = 0f
        var startY = 0
        button = ImageView(this).apply {
            setImageResource(R.drawable.ic_quick_scan)
            contentDescription = "一键识图"
            // Reached only through performClick below, because the touch listener consumes every
            // event.
            setOnClickListener { account?.let(::scan) }
            setOnTouchListener { view, event ->
                val dx = event.rawX - downX
                val dy = event.rawY - downY
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> { downX = event.rawX; downY = event.rawY; startY = params.y }
                    // Only vertical drags move the button; it stays on its edge.
                    MotionEvent.ACTION_MOVE -> if (abs(dy) > abs(dx)) {
                        // The offset is taken from where the drag began. x is never changed, so
                        // the button stays at the right edge.
                        params.y = startY + dy.toInt()
                        windows.updateViewLayout(view, params)
                    }
                    // On release, a gesture that inwardSwipe accepts stops the service. A movement
                    // under the touch slop on both axes counts as a tap, and any other drag just
                    // ends.
                    MotionEvent.ACTION_UP -> when {
                        inwardSwipe(true, dx, dy, size.toFloat()) -> stopSelf()
                        abs(dx) < slop && abs(dy) < slop -> view.performClick()
                    }
                }
                true
            }
        }
        windows.addView(button, params)
    }

    private fun scan(key: String) {
        val done: (String?) -> Unit = { image -> scope.launch { open(key, image) } }
        // capture returns Unit, so the elvis runs only when no screenshot service is connected;
        // open then gets null and reports a failure. The callback runs on the main executor and
        // launches open in scope.
        QuickScreenshotService.connected?.capture(done) ?: done(null)
    }

    /** Recognizes image (null when no screenshot was taken) for key, then opens the editor with the outcome. */
    private suspend fun open(key: String, image: String?) {
        // Runs on IO. Any direction other than income is shown as 支出, and a null payment leaves
        // the editor empty with the 未识别到金额 hint.
        val outcome = withContext(Dispatchers.IO) {
            runCatching {
                // A null image, a failed check or an exception from the request all end in
                // onFailure with the 识别失败 hint.
                val screen = checkNotNull(image)
                // Only the account the ledger shows may spend its session on recognition.
                check(model.state.value.key == key)
                model.current().authorized { model.api.recognize(it, screen) }
            }.fold(
                onSuccess = { payment ->
                    val hint = payment?.let {
                        "识别到${if (it.direction == "income") "收入" else "支出"} ¥${yuan(it.amountMinor.toString())}，请核对后保存"
                    }
                    QuickOutcome(hint ?: "未识别到金额，请手动填写", payment)
                },
                onFailure = { QuickOutcome("识别失败，请手动填写") },
            )
        }
        // Set before the activity starts, so MainActivity finds the draft, and the account it
        // belongs to, when it comes up or returns to the top.
        QuickEntry.draft.value = QuickDraft(key, outcome)
        // NEW_TASK is needed to start an activity from a service; SINGLE_TOP reuses an instance
        // already on top instead of stacking another.
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }

    override fun onDestroy() {
        scope.cancel()
        button?.let(windows::removeView)
        // Cleared only if overlay still names this service's account, so a newer value set
        // elsewhere survives. release comes last, after the model is no longer used here.
        QuickEntry.overlay.compareAndSet(account, null)
        QuickEntry.release()
        super.onDestroy()
    }
}
