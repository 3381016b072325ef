/*
 * Builds the settings panel for the screenshot-recognition floating button and shows whether each
 * prerequisite is met. Overlay and accessibility permissions are re-read on every resume, while
 * the server-side setup is queried once per token on the IO dispatcher. A test button draws a
 * fixed sample receipt, sends it through the same recognize call and compares the parsed amount
 * and direction with what the image shows. The caller owns the on/off state and passes it in with
 * a toggle callback.
 */
package cyber.leger

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.provider.Settings
import android.util.Base64
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Checks whether QuickScreenshotService is listed among the enabled accessibility services. */
fun screenshotServiceEnabled(context: Context): Boolean {
    val component = ComponentName(context, QuickScreenshotService::class.java)
    val enabled = Settings.Secure.getString(
        context.contentResolver,
        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
    ).orEmpty()
    // Entries are colon-separated flattened component names; a missing setting becomes an empty
    // string, which unflattens to null and so never matches.
    return enabled.split(':').any { ComponentName.unflattenFromString(it) == component }
}

@Composable
fun QuickSettings(
    token: String?,
    enabled: Boolean,
    toggle: () -> Unit,
) {
    val context = LocalContext.current
    // Below Android 11 only the fallback notice is shown, and none of the state or network calls
    // below run.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        Text("一键识图需要 Android 11 及以上。可以使用底部「记一笔」。")
        return
    }
    val overlay = remember { mutableStateOf(false) }
    val screenshot = remember { mutableStateOf(false) }
    // Runs on each resume, so coming back from the system settings screens refreshes both
    // permission lines.
    LifecycleResumeEffect(Unit) {
        overlay.value = Settings.canDrawOverlays(context)
        screenshot.value = screenshotServiceEnabled(context)
        onPauseOrDispose {}
    }

    // Keyed on token, so signing in again resets the status, the last test result and the
    // in-progress flag.
    val ready = remember(token) { mutableStateOf("检查中") }
    val testResult = remember(token) { mutableStateOf("") }
    val testing = remember(token) { mutableStateOf(false) }
    LaunchedEffect(token) {
        // Any exception from the query, not only a false answer, ends up as the "cannot check
        // right now" text.
        ready.value = if (token == null) "请重新登录" else withContext(Dispatchers.IO) {
            runCatching { HttpApi(apiUrl(context)).recognitionConfigured(token) }
                .fold(onSuccess = { if (it) "已配置" else "尚未配置" }, onFailure = { "暂时无法查询" })
        }
    }

    Text("单击后将当前屏幕截图发送给智谱 OCR，识别文字交由 DeepSeek 提取金额与方向。确认后才记账。")
    Text(if (enabled) "悬浮球已开启" else "悬浮球未开启")
    Text("显示悬浮窗 · ${if (overlay.value) "已允许" else "待授权"}")
    Text("按需截图 · ${if (screenshot.value) "已启用" else "待授权"}")
    Text("云识别 · ${ready.value}")
    Button(onClick = toggle) {
        Text(if (enabled) "关闭识图悬浮球" else "开启识图悬浮球")
    }
    if (enabled && !screenshot.value) {
        TextButton(onClick = {
            context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }) { Text("去开启") }
    }
    // Disabled while a test runs, so a second tap cannot start a parallel request.
    TextButton(onClick = { testing.value = true }, enabled = token != null && !testing.value) {
        Text(if (testing.value) "正在测试…" else "用示例小票测试")
    }
    // The effect exists only while testing is true; clearing the flag at its end removes it from
    // composition until the next tap.
    if (testing.value && token != null) {
        LaunchedEffect(token) {
            testResult.value = withContext(Dispatchers.IO) {
                // The sample image shows ¥12.80, so a correct parse is 1280 minor units as an
                // expense; a null result or any other value fails the test.
                runCatching { HttpApi(apiUrl(context)).recognize(token, sampleReceipt()) }
                    .fold(
                        onSuccess = {
                            if (it != null && it.amountMinor == 1280L && it.direction == "expense") {
                                "测试通过 · 支出 ¥12.80"
                            } else {
                                "测试未通过，示例结果与预期不符"
                            }
                        },
                        onFailure = { "测试未完成，请检查网络或服务配置" },
                    )
            }
            testing.value = false
        }
    }
    if (testResult.value.isNotEmpty()) Text(testResult.value)
}

private fun sampleReceipt(): String {
    // 640×240 pixels leaves room for two 44-pixel text lines drawn at baselines 86 and 175.
    val bitmap = Bitmap.createBitmap(640, 240, Bitmap.Config.ARGB_8888)
    return try {
        val canvas = Canvas(bitmap)
        canvas.drawColor(android.graphics.Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 44f }
        canvas.drawText("付款成功", 48f, 86f, paint)
        canvas.drawText("实际支付 ¥12.80", 48f, 175f, paint)
        // A failed JPEG compression throws from check, which the caller's runCatching reports as
        // an incomplete test; NO_WRAP keeps the Base64 text on a single line.
        ByteArrayOutputStream().use { out ->
            check(bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out))
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }
    } finally {
        // Recycled in finally so the bitmap's pixels are released even when encoding throws.
        bitmap.recycle()
    }
}
