/*
 * The host's part of the tests and the start: starts the stand-ins (stubs/) once per JVM in their
 * own process, registers the Keystore stand-in, points the app's server settings at the stand-ins
 * and drives what a person or the device would do.
 */
package cyber.leger

import android.app.Application
import android.widget.EditText
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URI
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import stubs.AndroidKeyStore

/** Runs Host.start before the activity rule (give it the lower order) launches MainActivity. */
class HostRule : ExternalResource() {
    override fun before() = Host.start()
}

object Host {
    private val target = File(System.getProperty("leger.target") ?: "target")
    // Per JVM, so that test runs side by side don't share a port file or a log.
    private val log = File(target, "stubs/stand-ins-${ProcessHandle.current().pid()}.log")

    /** The stand-ins' address; System properties outlive Robolectric's sandboxes, so one process serves the JVM. */
    val url: String
        get() = System.getProperty("leger.stubs") ?: synchronized(System.getProperties()) {
            System.getProperty("leger.stubs") ?: launch().also { System.setProperty("leger.stubs", it) }
        }

    val api get() = HttpApi(url)

    private fun launch(): String {
        val port = File(target, "stubs/port-${ProcessHandle.current().pid()}").apply { deleteOnExit() }
        val process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path"),
            "stubs.StandIns", "--keystore", File(target, "stubs/localhost.p12").path,
            "--password", System.getProperty("javax.net.ssl.trustStorePassword"), "--port-file", port.path,
        ).redirectErrorStream(true).redirectOutput(log).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        repeat(600) {
            if (port.isFile) return "https://localhost:${port.readText().trim()}"
            check(process.isAlive) { log.readText() }
            Thread.sleep(50)
        }
        error("the stand-ins did not start")
    }

    /** Before MainActivity starts (HostRule): the Keystore stand-in and the server settings (切换服务器's preferences). */
    fun start() {
        AndroidKeyStore.install()
        val app = ApplicationProvider.getApplicationContext<Application>()
        check(ledgerPreferences(app).edit().putString("api", url).putString("issuer", "$url/realms/leger").commit())
    }

    fun newEmail() = "u${newId().take(8)}@example.com"

    /** The last code the ledger stand-in "mailed" to email; it prints what it would send. */
    fun emailCode(email: String): String =
        Regex("email code for ${Regex.escape(email)}: (\\d{6})").findAll(log.readText()).last().groupValues[1]

    /** An account with a password, made as the app makes one: email code, then 设置密码. */
    fun account(email: String, password: String): PlatformSession = runBlocking {
        val code = api.requestEmailCode(email)
        api.setPassword(code.challengeId, email, emailCode(email), password)
    }

    /** What only the host can do at the stand-ins (e.g. redeem a binding code as WeChat would). */
    fun post(path: String, body: String) {
        val connection = URI("$url$path").toURL().openConnection() as HttpsURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.encodeToByteArray()) }
        check(connection.responseCode in 200..299) { "$path: ${connection.responseCode}" }
    }

    fun idle(rule: AndroidComposeTestRule<*, MainActivity>) {
        rule.waitUntil(20_000) { !rule.activity.model.state.value.busy }
        rule.waitForIdle()
    }

    /** Waits until the model's background sync, which runs without setting busy, has ended. */
    fun synced(rule: AndroidComposeTestRule<*, MainActivity>) {
        val job = LedgerModel::class.java.getDeclaredField("backgroundSync").apply { isAccessible = true }
        rule.waitUntil(20_000) { (job.get(rule.activity.model) as Job?)?.isActive != true }
        rule.waitForIdle()
    }

    fun waitFor(rule: AndroidComposeTestRule<*, MainActivity>, text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Types into the platform fields of LoginPanel (there for autofill) and taps 登录. */
    fun signIn(rule: AndroidComposeTestRule<*, MainActivity>, email: String, password: String) {
        rule.onNodeWithText("我的").performClick()
        rule.waitForIdle()
        fields(rule.activity.window.decorView).let { (mail, secret) ->
            mail.setText(email)
            secret.setText(password)
        }
        rule.onNodeWithText("登录").performClick()
        rule.waitUntil(20_000) { rule.activity.model.state.value.let { it.key != null && !it.busy } }
        rule.waitForIdle()
    }

    fun fields(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { fields(view.getChildAt(it)) }
        else -> emptyList()
    }
}
