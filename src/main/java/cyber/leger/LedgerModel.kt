/*
 * Holds the ledger screen state and runs every user action: logins, logout, edits, conflict
 * resolution and binding codes. Public actions go through the private run, which refuses to start
 * while busy and executes on the IO dispatcher under the operations mutex. It turns failures into
 * message text, and afterwards clears busy and starts at most one sync. Login paths load the
 * account's stored ledger from the vault, attach the new tokens, save it, mark it active and call
 * select, which builds the Sync that every later call reaches through current(). Background sync
 * is started by the network callback and after flagged operations, and writes its outcome to
 * syncMessage instead of message.
 */
package cyber.leger

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.openid.appauth.TokenResponse

class LedgerModel(app: Application) : AndroidViewModel(app) {
    internal val api = HttpApi(apiUrl(app))
    private val vault by lazy { EncryptedVault(app, "${apiUrl(app)}/${issuerUrl(app)}") }
    private var sync: Sync? = null
    private var backgroundSync: Job? = null
    internal var syncAfterOperation = false
    internal val mutable = MutableStateFlow(ScreenState())
    val state = mutable.asStateFlow()
    private val operations = Mutex()
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    /**
     * Fires whenever the default network reports changed capabilities. Only a validated network
     * triggers sync, and sync ignores repeat calls while busy or while a sync job is still active,
     * so bursts of callbacks do not stack jobs.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                viewModelScope.launch(Dispatchers.Main) { CapabilitiesChangedAction(this@LedgerModel)() }
            }
        }
    }

    init {
        connectivity.registerDefaultNetworkCallback(networkCallback)
        // This resolves to the member run, so restoring the active account happens off the main
        // thread, under the mutex and with busy set. Setting syncAfterOperation lets the finally
        // block start the first sync once the restore completes.
        run {
            vault.active?.let {
                select(it, vault.load(it))
                syncAfterOperation = canSync()
            }
        }
    }

    fun login(oidcToken: String) = run {
        // Reads the sub claim from the middle dot-separated segment, decoded as URL-safe Base64
        // JSON; a malformed token or missing claim yields null instead of failing the login.
        val oidcSubject = runCatching {
            wire.parseToJsonElement(Base64.decode(oidcToken.split('.')[1], Base64.URL_SAFE or Base64.NO_WRAP).decodeToString())
                .jsonObject["sub"]?.jsonPrimitive?.contentOrNull
        }.getOrNull()
        val (token, key) = try {
            val session = api.exchange(oidcToken)
            val key = api.account(session.accessToken).key
            session.accessToken to key
        } catch (error: ApiError) {
            val local = sync
            // A revoked session for the same identity locks the local ledger.
            if (error.revocation && oidcSubject != null && local?.ledger?.oidcSubject == oidcSubject) {
                local.save(local.ledger.copy(locked = true))
                throw error
            }
            // A revocation for a different or unknown identity is replaced by a fixed 403 error,
            // so the notice label does not reveal the original code.
            if (error.revocation) throw ApiError(403, "LOGIN_ACCESS_DENIED") else throw error
        }
        // Loading by account key keeps whatever was already stored for that account and only
        // replaces the session fields, clearing any earlier lock.
        val bound = vault.load(key).copy(
            token = token,
            oidcSubject = oidcSubject,
            locked = false,
        )
        vault.save(key, bound)
        vault.active = key
        select(key, bound)
        syncAfterOperation = true
    }

    fun requestLoginCode(email: String) = run {
        // Stores the returned code with the email; setPassword later reads its challengeId and
        // fails through requireNotNull if this step has not run.
        RequestLoginCodeAction(email, this)()
    }

    fun loginWithEmail(challengeId: String, email: String, code: String) = run {
        val session = api.emailSession(challengeId, email, code)
        val key = api.account(session.accessToken).key
        val bound = vault.load(key).copy(
            email = loginEmail(email),
            refreshToken = session.refreshToken,
            token = session.accessToken,
            oidcSubject = session.oidcSubject,
            locked = false,
        )
        vault.save(key, bound)
        vault.active = key
        select(key, bound)
        syncAfterOperation = true
    }

    fun loginPassword(email: String, password: String, onSuccess: () -> Unit) = run {
        val session = api.passwordSession(loginEmail(email), password)
        acceptSession(session, email)
        withContext(Dispatchers.Main) { LoginPasswordSuccessAction(onSuccess)() }
    }

    fun setPassword(
        email: String,
        code: String,
        password: String,
        onSuccess: () -> Unit,
    ) = run {
        val challengeId = requireNotNull(state.value.loginChallenge).code.challengeId
        val session = api.setPassword(challengeId, loginEmail(email), code, password)
        acceptSession(session, email)
        withContext(Dispatchers.Main) { SetPasswordSuccessAction(onSuccess)() }
    }

    /**
     * Shared by the password login and password-setting flows. It binds the session exactly as
     * loginWithEmail does, with the email passed through loginEmail.
     */
    private suspend fun acceptSession(session: PlatformSession, email: String) {
        val key = api.account(session.accessToken).key
        val bound = vault.load(key).copy(
            email = loginEmail(email),
            refreshToken = session.refreshToken,
            token = session.accessToken,
            oidcSubject = session.oidcSubject,
            locked = false,
        )
        vault.save(key, bound)
        vault.active = key
        select(key, bound)
        syncAfterOperation = true
    }

    fun logout() = run {
        val local = current()
        val token = local.ledger.token
        val refreshToken = local.ledger.refreshToken
        // Tokens are removed from the stored ledger before the network calls, so the device is
        // logged out locally even if revocation fails; those failures are swallowed.
        local.save(local.ledger.copy(token = null, refreshToken = null))
        vault.active = null
        sync = null
        vault.close()
        // With sync cleared and key null, canSync and sync both stay inactive after run's finally
        // clears busy.
        mutable.value = ScreenState(busy = true)
        refreshToken?.let { try { api.revokeRefresh(it) } catch (_: ApiError) {} catch (_: IOException) {} }
        token?.let { try { api.logout(it) } catch (_: ApiError) {} catch (_: IOException) {} }
    }

    fun sync() {
        val current = state.value
        if (current.busy || current.key == null || current.ledger.token == null || current.ledger.locked || backgroundSync?.isActive == true) return
        backgroundSync = viewModelScope.launch(Dispatchers.IO) {
            operations.withLock {
                // Rechecked after the lock is acquired, because a logout or account switch may
                // have run while this job was waiting.
                if (state.value.key != current.key || !canSync()) return@withLock
                try {
                    current().run()
                    mutable.update { it.copy(syncMessage = null) }
                } catch (cause: ApiError) {
                    mutable.update { it.copy(syncMessage = errorLabel(cause.code)) }
                } catch (cause: IOException) {
                    mutable.update { it.copy(syncMessage = "暂未连接，待联网后同步。") }
                } catch (cause: CancellationException) {
                    throw cause
                } catch (_: Exception) {
                    mutable.update { it.copy(syncMessage = "同步失败，请稍后重试。") }
                }
            }
        }
    }

    fun edit(
        account: String,
        entity: String,
        id: String,
        seen: Record?,
        values: JsonObject?,
        onSaved: () -> Unit = {},
    ) = run { EditAction(account, this, entity, id, seen, values, onSaved)() }

    fun resolve(key: String, keepLocal: Boolean) = run {
        val local = current()
        check(!local.ledger.locked)
        val ledger = local.ledger.resolve(key, keepLocal)
        // Keeping a local delete passes the save through authorized, while every other resolution
        // is saved directly.
        if (keepLocal && ledger.queue.firstOrNull { it.operation.key == key }?.operation?.action == "delete") {
            local.authorized(ResolveSaveAction(local, ledger)::invoke)
        } else local.save(ledger)
        // Calls Sync's run directly because this coroutine already holds the operations lock and
        // busy is set, so calling sync() would return without doing anything.
        if (canSync()) local.run()
    }

    fun discard(key: String) = run {
        val local = current()
        check(!local.ledger.locked)
        local.save(local.ledger.discard(key))
        if (canSync()) local.run()
    }
    fun binding(proof: String? = null, account: String? = null) = run {
        // The code stays in state until dismissCode runs or a locked ledger is saved.
        BindingAction(account, this, proof)()
    }
    fun challenge(onReady: (String) -> Unit) = run {
        val nonce = current().authorized(ChallengeNonceAction(this)::invoke)
        withContext(Dispatchers.Main) { ChallengeReadyAction(onReady, nonce)() }
    }
    /** Sign-in through the browser: the activity opens it while replaceSession is set. */
    fun browserLogin() { mutable.update { it.copy(replaceSession = true, challenge = newId()) } }
    /** A sign-in hands its access token to login; a re-auth hands its id token to binding as proof. */
    fun completeBrowser(response: TokenResponse?, account: String?) {
        val signIn = state.value.replaceSession
        val token = if (signIn) response?.accessToken else response?.idToken
        if (token == null) return browserFailed()
        mutable.update { it.copy(replaceSession = false) }
        if (signIn) login(token) else binding(token, account)
    }
    fun refresh() = sync()
    fun browserFailed() { mutable.value = mutable.value.copy(message = "登录未完成，请重试。", replaceSession = false) }
    fun dismissCode() { mutable.value = mutable.value.copy(binding = null) }

    internal fun current() = checkNotNull(sync)
    /**
     * False when no account is selected, when the ledger is locked, or when it has no access
     * token.
     */
    private fun canSync() = sync?.ledger?.let { !it.locked && it.token != null } == true
    /**
     * The trailing lambda copies each ledger it receives into state and discards the binding code
     * once that ledger is locked. The new state starts busy, and run's finally clears it.
     */
    private fun select(key: String, ledger: Ledger) {
        sync = Sync(
            api,
            vault,
            key,
            ledger,
        ) { saved ->
            mutable.update { it.copy(ledger = saved, binding = if (saved.locked) null else it.binding) }
        }
        mutable.value = ScreenState(key, ledger, busy = true)
    }

    private fun run(action: suspend () -> Unit) {
        // Calls made while another operation is running are dropped rather than queued.
        if (mutable.value.busy) return
        mutable.update { it.copy(busy = true, message = null) }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                operations.withLock { action() }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: ApiError) {
                mutable.update { it.copy(message = errorLabel(cause.code)) }
            } catch (cause: IOException) {
                mutable.update { it.copy(message = "无法连接。普通流水仍可离线录入或编辑。") }
            } catch (_: Exception) {
                mutable.update { it.copy(message = "暂时无法完成操作，请重试。") }
            } finally {
                // Runs on the main dispatcher so sync() reads an up-to-date busy flag. Resetting
                // syncAfterOperation first makes each flagged operation trigger one sync only.
                withContext(Dispatchers.Main) { RunFinishAction(this@LedgerModel)() }
            }
        }
    }

    override fun onCleared() {
        // Unregisters the callback so it stops launching sync in a cleared view model.
        connectivity.unregisterNetworkCallback(networkCallback)
        super.onCleared()
    }
}

/** The address as the server keys it: trimmed and in lower case. */
fun loginEmail(email: String): String = email.trim().lowercase()

/*
 * Maps server error codes to the Chinese messages shown to the user. Several codes share one
 * message, and any unlisted code falls back to a generic message that includes the raw code.
 */
/**
 * Codes must match exactly, including case. LEDGER_LOCKED, ACCOUNT_DISABLED and APP_ACCESS_REVOKED
 * all return the same locked-ledger text, and an unlisted code such as "X" returns the fallback
 * with X in parentheses.
 */
fun errorLabel(code: String): String = when (code) {
    "PASSWORD_CREDENTIALS_INVALID" -> "邮箱或密码错误，请重试或通过验证码重设密码。"
    "LOGIN_ACCESS_DENIED" -> "此账号当前没有账本访问权限。"
    "APP_ACCESS_REVOKED" -> "账本已锁定。恢复授权后请使用原账号登录。"
    "FORM_STALE" -> "记录已更新。请关闭表单，打开最新版本后重试。"
    "SESSION_INVALID" -> "会话已失效，请重新登录。"
    "OIDC_TOKEN_INVALID" -> "会话已失效，请重新登录。"
    "WECHAT_REPLACE_REQUIRED" -> "账号已有微信绑定，请使用「换绑微信」。"
    "RATE_LIMITED" -> "操作过于频繁，请稍后同步。"
    "INVALID_REQUEST" -> "输入不符合账本规则，请检查后重试。"
    "REGISTRATION_CLOSED" -> "暂未开放注册，请联系管理员。"
    "EMAIL_CODE_INVALID" -> "验证码错误、已失效或已使用，请重新获取。"
    "EMAIL_RATE_LIMITED" -> "验证码请求过于频繁，请稍后再试。"
    "EMAIL_INVALID" -> "请输入有效的邮箱地址。"
    "PASSWORD_INVALID" -> "密码须为 8 至 128 位。"
    "ACTIVE_REPAYMENTS" -> "请先撤销关联还款。"
    "INSTALLMENT_NUMBER_IN_USE" -> "此期次已存在。"
    "INSTALLMENT_OUT_OF_RANGE" -> "期次超出贷款总期数。"
    "LEDGER_LOCKED", "ACCOUNT_DISABLED",
    -> "账本已锁定。恢复授权后请使用原账号登录。"
    "EMAIL_SEND_FAILED" -> "验证码暂时发送失败，请稍后重试。"
    else -> "操作未完成（$code）。"
}
