/*
 * Renders a login panel with three modes picked by a switch: password login, email-code login, and
 * setting a password after email verification. Code login is handed to EmailLoginForm, while the
 * other two modes share a pair of platform EditText fields hosted in an AndroidView so the system
 * autofill service can see them. The factory stores those fields in Compose state, and the submit
 * button reads their text and passes it to the model together with a completion callback. That
 * callback commits or cancels the autofill session according to the checkbox and then clears the
 * password field, so it runs only when the model invokes it.
 */
package cyber.leger

import android.os.SystemClock
import android.text.InputType
import android.view.autofill.AutofillManager
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay

@Composable
fun LoginPanel(state: ScreenState, model: LedgerModel) {
    // Indexes the switch labels: 0 is password login, 1 is code login, 2 is set password, and
    // every branch below compares against these values.
    var method by remember { mutableIntStateOf(0) }
    val context = LocalContext.current
    var rememberPassword by remember { mutableStateOf(false) }
    // Filled in by the AndroidView factory, so it stays null until the view is first built and
    // later reads go through safe calls.
    var emailInput by remember { mutableStateOf<EditText?>(null) }
    var passwordInput by remember { mutableStateOf<EditText?>(null) }
    var code by remember { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        InsightSwitch(listOf("密码登录", "验证码登录", "设置密码"), method) { method = it }

        if (method == 1) {
            // With fill set to false, the weight caps the form at the remaining height without
            // forcing it to take all of it.
            Box(modifier = Modifier.weight(1f, fill = false), contentAlignment = Alignment.TopStart) {
                EmailLoginForm(
                    state = state.loginChallenge,
                    busy = state.busy,
                    requestCode = model::requestLoginCode,
                    loginCode = model::loginWithEmail
                )
            }
        } else {
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Platform text fields so the system autofill service can save and fill credentials.
                AndroidView(
                    modifier = Modifier.fillMaxWidth(),
                    factory = { ctx ->
                        LinearLayout(ctx).apply {
                            orientation = LinearLayout.VERTICAL
                            // Marks the container as important for autofill so the framework
                            // includes its children when it builds fill and save requests.
                            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
                            EditText(ctx).apply {
                                hint = "注册邮箱（如 QQ 邮箱）"
                                inputType = InputType.TYPE_CLASS_TEXT or
                                        InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                                setSingleLine()
                                // The username and password hints tell the autofill service which
                                // stored credential value belongs in each field.
                                setAutofillHints(View.AUTOFILL_HINT_USERNAME)
                            }.also { field ->
                                emailInput = field
                                addView(field)
                            }
                            EditText(ctx).apply {
                                // Turning off instance-state saving keeps the password text out of
                                // the view's saved state, so it is not restored when the view is
                                // recreated.
                                isSaveEnabled = false
                                hint = "密码（8 至 128 位）"
                                inputType = InputType.TYPE_CLASS_TEXT or
                                        InputType.TYPE_TEXT_VARIATION_PASSWORD
                                setSingleLine()
                                setAutofillHints(View.AUTOFILL_HINT_PASSWORD)
                            }.also { field ->
                                passwordInput = field
                                addView(field)
                            }
                        }
                    },
                    update = { layout ->
                        for (index in 0 until layout.childCount) {
                            // Update runs again on recomposition, so each time state.busy changes
                            // both platform fields are enabled or disabled to match the Compose
                            // controls.
                            layout.getChildAt(index).isEnabled = !state.busy
                        }
                    }
                )
                if (method == 2) {
                    Text(
                        "验证邮箱后可设置或重设密码。",
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Only the first six digits are kept, so typing "12a3456789" stores "123456",
                    // which matches the length check on the submit button.
                    OutlinedTextField(
                        value = code,
                        onValueChange = {
                            code = it.filter(Char::isDigit).take(6)
                        },
                        label = { Text("验证码") },
                        enabled = !state.busy
                    )
                    // Sends a code to whatever address is in the shared email field, using the
                    // same model call that code-login mode uses.
                    TextButton(
                        onClick = { model.requestLoginCode(emailInput?.text.toString()) },
                        enabled = !state.busy
                    ) {
                        Text("发送验证码")
                    }
                }
                Row(verticalAlignment = Alignment.Top) {
                    Checkbox(
                        checked = rememberPassword,
                        onCheckedChange = { rememberPassword = it },
                        enabled = !state.busy
                    )
                    Text(
                        "记住账号密码",
                        modifier = Modifier.padding(top = 12.dp)
                    )
                }
                Text(
                    "勾选后由系统自动填充服务保存，后续可自动填入。",
                    style = MaterialTheme.typography.bodySmall
                )
                // In set-password mode the button needs exactly six code digits and a non-null
                // loginChallenge, while password login needs only that the panel is not busy.
                Button(
                    onClick = {
                        val email = emailInput?.text.toString()
                        val password = passwordInput?.text.toString()
                        val completeLogin: () -> Unit = {
                            context.getSystemService(AutofillManager::class.java)?.let { autofill ->
                                if (rememberPassword) {
                                    // Commit ends the autofill session with the current values,
                                    // which lets the service offer to save the credentials.
                                    autofill.commit()
                                } else {
                                    // Cancel ends the session without offering a save, so an
                                    // unchecked box leaves nothing stored.
                                    autofill.cancel()
                                }
                            }
                            passwordInput?.text?.clear()
                        }
                        if (method == 2) {
                            // Set-password mode sends the email, the code and the new password,
                            // and the model decides when to call completeLogin.
                            model.setPassword(email, code, password, completeLogin)
                        } else {
                            model.loginPassword(email, password, completeLogin)
                        }
                    },
                    enabled = !state.busy &&
                        (method != 2 || (code.length == 6 && state.loginChallenge != null))
                ) {
                    // The label follows the mode so the same button reads as set password in mode
                    // 2 and as login otherwise.
                    Text(if (method == 2) "验证并设置密码" else "登录")
                }
            }
        }
    }
}

/**
 * Email-code login: the address, 发送验证码 (held back until [state]'s resendAt on the
 * elapsedRealtime clock, counting down each second), then once a code was sent the six digits and 登录.
 */
@Composable
fun EmailLoginForm(
    state: EmailLoginChallenge?,
    busy: Boolean,
    requestCode: (String) -> Unit,
    loginCode: (String, String, String) -> Unit,
) {
    var email by remember { mutableStateOf(state?.email.orEmpty()) }
    var code by remember { mutableStateOf("") }
    var now by remember(state) { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Whole seconds left, rounded up so the label never shows 0 while still waiting.
    val wait = ((state?.resendAt ?: 0L) - now + 999) / 1000
    LaunchedEffect(state, now) {
        if (wait > 0) {
            delay(1000)
            now = SystemClock.elapsedRealtime()
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Input(email, { email = it }, "邮箱", KeyboardType.Email)
        TextButton({ requestCode(email) }, enabled = !busy && wait <= 0) {
            Text(if (wait > 0) "重新发送（${wait}s）" else "发送验证码")
        }
        if (state != null) {
            Input(code, { code = it.filter(Char::isDigit).take(6) }, "验证码", KeyboardType.Number)
            Button({ loginCode(state.code.challengeId, state.email, code) }, enabled = !busy && code.length == 6) {
                Text("登录")
            }
        }
    }
}
