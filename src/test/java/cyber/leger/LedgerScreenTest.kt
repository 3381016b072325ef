/*
 * Drives MainActivity under Robolectric through its Compose screens, tapping labelled controls and
 * reading the model's state, to check password, email-code and browser sign-in, server switching,
 * binding replacement, update notices, dark mode and the editor. Three ordered rules first bring
 * up the host, then install a browser package, then launch the activity. Taps go through click,
 * which settles Compose through Host.idle before the next lookup. Browser sign-in is completed by
 * browse, which plays the browser's role itself by calling the host's authorization URL and
 * returning the redirect as the activity result.
 */
package cyber.leger

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.HttpURLConnection
import java.net.URL
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The screens' jobs from MainActivity against the stand-ins: servers, logins, update, appearance, the editor. */
@RunWith(AndroidJUnit4::class)
// Wider than 320dp, a text field in a dialog never lets Compose idle under Robolectric (robolectric#8460).
class LedgerScreenTest {
    /**
     * Order 0 makes this the outermost rule, so the host is set up before either later rule
     * starts.
     */
    @get:Rule(order = 0) val host = HostRule()
    /** A browser for AppAuth, there before MainActivity builds its AuthorizationService. */
    @get:Rule(order = 1) val browser = object : ExternalResource() {
        override fun before() {
            // The package gets a signature and a VIEW filter for http and https in the BROWSABLE
            // and DEFAULT categories, so a web-page intent resolves to its activity.
            val packages = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().packageManager)
            val activity = ComponentName("org.example.browser", "org.example.browser.Browse")
            packages.installPackage(PackageInfo().apply { packageName = activity.packageName; signatures = arrayOf(Signature("00")) })
            packages.addActivityIfNotPresent(activity)
            packages.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_BROWSABLE); addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http"); addDataScheme("https")
            })
        }
    }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()
    private val email = Host.newEmail()
    /**
     * A getter, so each read sees the model's current state rather than a value captured earlier.
     */
    private val state get() = rule.activity.model.state.value

    /**
     * Each tap waits for Host.idle, so the next node lookup sees the recomposed screen.
     */
    private fun click(text: String) {
        rule.onNodeWithText(text).performClick()
        Host.idle(rule)
    }

    private fun switchServer(api: String) {
        click("切换服务器")
        rule.onNodeWithText("账本 API 地址").performTextReplacement(api)
        click("保存")
    }

    /** Fills LoginPanel's platform fields and taps 登录 on the logged-out 我的 page. */
    private fun passwordLogin(password: String) {
        // Host.fields returns the two View text fields, which are filled with setText rather than
        // Compose text input.
        Host.fields(rule.activity.window.decorView).let { (mail, secret) -> mail.setText(email); secret.setText(password) }
        click("登录")
    }

    /**
     * Matching on a click action picks the 我的 tab rather than any other text reading 我的.
     */
    private fun signedIn() {
        Host.account(email, "password-1")
        Host.signIn(rule, email, "password-1")
        rule.onNode(hasText("我的") and hasClickAction()).performClick()
        Host.idle(rule)
    }

    @Test
    fun switchServerPointsTheAppThere() {
        Host.account(email, "password-1")
        // Nothing answers at that address, so login shows 无法连接; switching back to Host.url then
        // lets the same account sign in.
        switchServer("https://localhost:9")
        click("我的")
        passwordLogin("password-1")
        Host.waitFor(rule, "无法连接")
        switchServer(Host.url)
        Host.signIn(rule, email, "password-1")
        assertNotNull(state.key)
    }

    @Test
    fun passwordLoginShowsTheLabelOfAWrongPassword() {
        Host.account(email, "password-1")
        click("我的")
        passwordLogin("password-2")
        // The message shown is errorLabel of the code, and no session key is set until the right
        // password is given.
        rule.onNodeWithText(errorLabel("PASSWORD_CREDENTIALS_INVALID")).assertExists()
        assertEquals(null, state.key)
        passwordLogin("password-1")
        assertNotNull(state.key)
    }

    @Test
    fun emailCodeLoginWithResendCountdown() {
        click("我的")
        click("验证码登录")
        // The address is typed uppercased with spaces around it while the code is read for the
        // lowercase address, so login succeeds only if the app trims and lowercases the input.
        rule.onNodeWithText("邮箱").performTextInput(" ${email.uppercase()} ")
        click("发送验证码")
        // The resend countdown appears once the code has been sent.
        Host.waitFor(rule, "重新发送（")
        rule.onNodeWithText("验证码").performTextInput(Host.emailCode(email))
        click("登录")
        assertNotNull(state.key)
    }

    @Test
    fun setPasswordThenLoginWithIt() {
        click("我的")
        click("设置密码")
        // No account is made beforehand; setting the password signs in, and passwordSession below
        // throws ApiError if the new password did not take.
        Host.fields(rule.activity.window.decorView).let { (mail, secret) -> mail.setText(email); secret.setText("password-3") }
        click("发送验证码")
        rule.onNodeWithText("验证码").performTextInput(Host.emailCode(email))
        click("验证并设置密码")
        assertNotNull(state.key)
        Host.api.passwordSession(email, "password-3")
    }

    @Test
    fun browserSignInOpensTheLedger() {
        click("我的")
        click("通过浏览器登录")
        browse()
        rule.waitUntil(20_000) { state.key != null }
        Host.idle(rule)
        assertTrue(!state.ledger.locked && state.ledger.token != null)
    }

    /** The browser's part: the person signs in at the stand-in, which redirects back with a code. */
    private fun browse(login: String = email) {
        val launched = shadowOf(rule.activity).nextStartedActivityForResult.intent
        val request = AuthorizationRequest.jsonDeserialize(launched.getStringExtra("authRequest")!!)
        // login_hint tells the host which account signs in, so the same helper can sign in as
        // another account.
        val auth = URL(request.toUri().buildUpon().appendQueryParameter("login_hint", login).build().toString())
            .openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header holding the authorization code can be
        // read.
        auth.instanceFollowRedirects = false
        val response = AuthorizationResponse.Builder(request).fromUri(Uri.parse(auth.getHeaderField("Location"))).build()
        // The response is handed back as the result of the launched intent, the same way a
        // returning browser delivers it.
        shadowOf(rule.activity).receiveResult(launched, Activity.RESULT_OK, response.toIntent())
    }

    @Test
    fun aRevokedSignInNamesTheLockOnlyForTheLedgersOwnIdentity() {
        click("我的")
        click("通过浏览器登录")
        browse()
        rule.waitUntil(20_000) { state.key != null && !state.busy }
        Host.synced(rule)
        // Both accounts are revoked before either browser sign-in.
        Host.post("/stub/revoke", """{"email":"$email"}""")
        val other = Host.newEmail().also { Host.account(it, "password-1") }
        Host.post("/stub/revoke", """{"email":"$other"}""")
        rule.activity.model.browserLogin()
        browse(other)
        // A refused sign-in by another account shows its error but leaves this ledger unlocked.
        Host.waitFor(rule, errorLabel("LOGIN_ACCESS_DENIED"))
        assertTrue(!state.ledger.locked)
        rule.activity.model.browserLogin()
        browse()
        // The same refusal for the ledger's own account locks it and shows APP_ACCESS_REVOKED.
        rule.waitUntil(20_000) { state.ledger.locked }
        Host.waitFor(rule, errorLabel("APP_ACCESS_REVOKED"))
    }

    @Test
    fun replacingTheWechatBindingNeedsAFreshSignIn() {
        signedIn()
        click("绑定微信")
        // The code shown in the dialog is redeemed at the host, which completes the first binding
        // before 完成 closes the dialog.
        Host.post("/stub/wechat/redeem", """{"bindingCode":"${state.binding!!.bindingCode}"}""")
        click("完成")
        click("绑定微信")
        Host.waitFor(rule, errorLabel("WECHAT_REPLACE_REQUIRED"))
        // 换绑微信 goes through the browser sign-in again, after which a new binding code is shown.
        click("换绑微信")
        browse()
        rule.waitUntil(20_000) { state.binding != null }
        Host.waitFor(rule, "绑定码：${state.binding!!.bindingCode}")
    }

    @Test
    fun updateCheckShowsTheNewerReleaseUntilLater() {
        signedIn()
        click("检查更新")
        Host.waitFor(rule, "发现新版本")
        click("稍后")
        rule.onNodeWithText("发现新版本", substring = true).assertDoesNotExist()
    }

    @Test
    fun darkModeIsKeptAcrossRecreate() {
        signedIn()
        click("深色模式")
        // recreate rebuilds the activity, so a switch that is still on shows the setting outlived
        // the old instance.
        rule.activityRule.scenario.recreate()
        Host.idle(rule)
        rule.onNode(hasText("我的") and hasClickAction()).performClick()
        rule.onNodeWithText("深色模式").assertIsOn()
    }

    @Test
    fun editorRejectsABadAmountAndSavesAGoodOne() {
        signedIn()
        // hasText with an empty substring matches any node that has text, so its negation leaves
        // only the clickable sibling of 概览 with no text, which opens the editor.
        rule.onNode(hasClickAction() and hasAnySibling(hasText("概览")) and !hasText("", substring = true)).performClick()
        // 12.345 has three decimals, so saving shows the rule and queues nothing.
        rule.onNodeWithText("金额（元）").performTextInput("12.345")
        click("保存")
        rule.onNodeWithText("金额须大于 0，最多两位小数").assertExists()
        assertTrue(state.ledger.queue.isEmpty())
        rule.onNodeWithText("金额（元）").performTextReplacement("12.5")
        click("保存")
        // 12.5 saves: the editor titled 记一笔 closes, and the projection holds an expense of 1250.
        rule.onNodeWithText("记一笔").assertDoesNotExist()
        assertTrue(state.ledger.projection().values.any { it.value("amountMinor") == "1250" && it.value("direction") == "expense" })
    }
}
