/*
 * Hosts the ledger's Compose screen, runs an OpenID Connect browser login whenever the model asks
 * for a replacement session, and guides the user through the overlay and accessibility settings
 * before starting the quick-entry overlay service. The login path runs from a state with
 * replaceSession set, to openBrowser, to the replace launcher, to completeBrowser, which exchanges
 * the code for a token and passes it to the model. overlayRequest holds the account waiting on a
 * settings screen. Each permission callback either clears it or moves on to the next step.
 */
package cyber.leger

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues

class MainActivity : ComponentActivity() {
    private val updates: AppUpdateModel by viewModels()
    private lateinit var auth: AuthorizationService
    internal lateinit var model: LedgerModel
    private var overlayRequest: String? = null
    /**
     * Runs on return from accessibility settings. The overlay starts only if the service is now
     * enabled and the same account is still the current, unlocked key. In every case the pending
     * request is dropped.
     */
    private val screenshotPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val account = overlayRequest
        overlayRequest = null
        if (account != null && screenshotEnabled() && authorizedAccount(account)) startOverlay(account)
    }
    /**
     * On return from the overlay permission screen, the request is kept and moves on to the
     * accessibility step only when permission was granted and the account is still authorized.
     * Otherwise it is cleared.
     */
    private val overlayPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val account = overlayRequest
        if (account == null || !Settings.canDrawOverlays(this) || !authorizedAccount(account)) overlayRequest = null
        else enableCapture(account)
    }
    private val replace = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { completeBrowser(it.data) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the pending account after recreation, so the permission callbacks still know
        // which account to start.
        overlayRequest = savedInstanceState?.getString("quickAccount")
        auth = AuthorizationService(this)
        model = QuickEntry.acquire(application)
        enableEdgeToEdge()
        // Keep the ledger out of screenshots and screen recordings
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // This collector is not tied to a lifecycle state, so a login request is acted on even
        // while the activity is stopped. The state's challenge becomes the login nonce.
        lifecycleScope.launch { model.state.collect { if (it.replaceSession) openBrowser(it.challenge) } }
        // Refreshes the model each time the activity resumes, including on return from the browser
        // or the settings screens.
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.RESUMED) { model.refresh() } }
        setContent {
            val state by model.state.collectAsStateWithLifecycle()
            val draft by QuickEntry.draft.collectAsStateWithLifecycle()
            val overlay by QuickEntry.overlay.collectAsStateWithLifecycle()
            val update by updates.state.collectAsStateWithLifecycle()
            LedgerScreen(
                state,
                model,
                {
                    model.challenge(::openBrowser)
                },
                draft,
                overlay,
                ::toggleOverlay,
                update,
                {
                    updates.check()
                },
                {
                    updates.dismiss()
                }
            ) { release ->
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(release.downloadUrl)))
                    updates.downloadResult(true)
                } catch (_: RuntimeException) {
                    updates.downloadResult(false)
                }
            }
        }
    }
    /**
     * Rechecked after each settings screen, because the current account or the lock state may have
     * changed while the user was away.
     */
    private fun authorizedAccount(account: String): Boolean {
        val state = model.state.value
        return state.key == account && !state.ledger.locked
    }
    private fun screenshotEnabled() = screenshotServiceEnabled(this)
    private fun enableCapture(account: String) {
        if (screenshotEnabled()) { overlayRequest = null; startOverlay(account); return }
        overlayRequest = account
        runCatching { screenshotPermission.launch(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
            .onFailure { overlayRequest = null; setupMessage("无法打开系统无障碍设置") }
    }
    private fun setupMessage(message: String) { Toast.makeText(this, message, Toast.LENGTH_LONG).show() }
    /**
     * Tapping the account whose overlay is showing stops the service. Otherwise the order is
     * overlay permission, then accessibility, then the service start.
     */
    internal fun toggleOverlay(account: String) {
        if (QuickEntry.overlay.value == account) stopService(Intent(this, QuickOverlayService::class.java))
        else if (Settings.canDrawOverlays(this)) enableCapture(account)
        else {
            overlayRequest = account
            try {
                overlayPermission.launch(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            } catch (_: RuntimeException) {
                overlayRequest = null
                setupMessage("此设备暂无法开启悬浮窗")
            }
        }
    }
    private fun startOverlay(account: String) {
        try {
            startForegroundService(Intent(this, QuickOverlayService::class.java).putExtra("quickAccount", account))
        } catch (_: RuntimeException) {
            setupMessage("悬浮球暂不可用")
        }
    }
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("quickAccount", overlayRequest)
        super.onSaveInstanceState(outState)
    }

    /**
     * Skipped after destruction, because onDestroy has already disposed the authorization service.
     */
    internal fun openBrowser(nonce: String) {
        if (isDestroyed) return
        try {
            // Trailing slashes are trimmed so the endpoint paths join with exactly one slash.
            val issuer = issuerUrl(this).trimEnd('/')
            val authorization = AuthorizationServiceConfiguration(
                Uri.parse("$issuer/protocol/openid-connect/auth"),
                Uri.parse("$issuer/protocol/openid-connect/token")
            )
            // max_age of 0 asks the provider to require a fresh sign-in. The nonce ties the
            // returned ID token to the model's challenge.
            val request = AuthorizationRequest.Builder(
                authorization, BuildConfig.LEGER_APK_CLIENT_ID, ResponseTypeValues.CODE, Uri.parse("cyber.leger:/oauth2redirect")
            ).setScope("openid")
                .setNonce(nonce)
                .setAdditionalParameters(mapOf("max_age" to "0"))
                .build()
            replace.launch(auth.getAuthorizationRequestIntent(request))
        } catch (_: Exception) {
            model.browserFailed()
        }
    }

    private fun completeBrowser(data: Intent?) {
        // A cancelled login or an error result has no authorization code, so it is treated as a
        // browser failure.
        val response = data?.let(AuthorizationResponse::fromIntent)
        if (response?.authorizationCode == null) {
            model.browserFailed()
            return
        }
        // The key is captured before the asynchronous exchange, so the model receives the account
        // that started the login.
        val account = model.state.value.key
        // The exception argument is ignored. A failed exchange reaches the model as a null token
        // response.
        auth.performTokenRequest(response.createTokenExchangeRequest()) { tokenResponse, _ ->
            lifecycleScope.launch {
                // Wait until the ledger is no longer busy before handing over the token
                model.state.first { !it.busy }
                model.completeBrowser(tokenResponse, account)
            }
        }
    }

    override fun onDestroy() {
        // Releases the model acquired in onCreate and frees the authorization service's browser
        // connection.
        QuickEntry.release()
        auth.dispose()
        super.onDestroy()
    }
}
