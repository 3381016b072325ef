/*
 * The app's root screen: the theme (light or dark by the kept darkMode preference), the ledger
 * content inside the window insets, the 切换服务器 dialog that edits the server addresses and
 * restarts the activity on them, and the dialog of a newer release. Also the profile's appearance
 * part and the logged-out 我的 card.
 */
package cyber.leger

import android.app.Activity
import android.content.SharedPreferences
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Wraps everything in one MaterialTheme whose scheme follows darkMode. The ledger content fills a
 * Surface, and the server dialog and the release dialog are composed after it, each only while its
 * condition holds: loginSettings is true, or update.release is non-null.
 */
@Composable
fun LedgerScreen(
    state: ScreenState,
    model: LedgerModel,
    replace: () -> Unit,
    quickDraft: QuickDraft?,
    overlayAccount: String?,
    toggleOverlay: (String) -> Unit,
    update: AppUpdateState,
    checkUpdate: () -> Unit,
    dismissUpdate: () -> Unit,
    download: (AppRelease) -> Unit,
) {
    val context = LocalContext.current
    // Kept with remember, so it survives recomposition but starts again at Overview whenever the
    // activity is recreated, as after 保存 in the server dialog.
    val loggedOutPage = remember { mutableStateOf(LedgerPage.Overview) }
    // The 切换服务器 dialog below shows while this is true; the content receives the same state object,
    // and both dialog buttons set it back to false.
    val loginSettings = remember { mutableStateOf(false) }
    val preferences = remember { ledgerPreferences(context) }
    val systemDark = isSystemInDarkTheme()
    // Read once. A stored darkMode wins, and the system theme decides only when nothing was ever
    // stored: no entry and a dark system give true, while a stored false stays light on a dark
    // system.
    val darkMode = remember { mutableStateOf(preferences.getBoolean("darkMode", systemDark)) }
    val mint = Color(0xFF2BAE8E)
    // Mint is the only color overridden in either scheme, so toggling darkMode swaps every other
    // color and keeps the accent.
    MaterialTheme(if (darkMode.value) darkColorScheme(primary = mint) else lightColorScheme(primary = mint)) {
        Surface(Modifier.fillMaxSize()) {
            // The call yields a function of padding that is applied at once to the safeDrawing
            // insets, so the content keeps clear of system bars and cutouts.
            LedgerScreenInsetsContent(
                state, loggedOutPage, model, { model.browserLogin() }, replace, quickDraft, overlayAccount, toggleOverlay,
                loginSettings, preferences, update, checkUpdate, darkMode,
            )(WindowInsets.safeDrawing.asPaddingValues())
        }
        if (loginSettings.value) {
            // Remembered inside the if, so the drafts are dropped when the dialog closes. The next
            // opening reads the stored addresses, or the BuildConfig defaults, afresh, which is
            // why 取消 discards edits.
            val api = remember { mutableStateOf(apiUrl(context)) }
            val issuer = remember { mutableStateOf(issuerUrl(context)) }
            AlertDialog(
                onDismissRequest = { loginSettings.value = false },
                confirmButton = {
                    TextButton({
                        // commit writes before it returns, so the recreated activity reads the new
                        // addresses. A field saved blank is stored as an empty string, which
                        // apiUrl and issuerUrl then return instead of the BuildConfig default.
                        preferences.edit().putString("api", api.value.trim()).putString("issuer", issuer.value.trim()).commit()
                        loginSettings.value = false
                        // The next activity acquires a model that reads the new addresses.
                        (context as Activity).recreate()
                    }) { Text("保存") }
                },
                dismissButton = { TextButton({ loginSettings.value = false }) { Text("取消") } },
                title = { Text("切换服务器") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Input(api.value, { api.value = it }, "账本 API 地址", KeyboardType.Uri)
                        Input(issuer.value, { issuer.value = it }, "登录服务地址", KeyboardType.Uri)
                    }
                },
            )
        }
        // Shown for as long as update.release is set. 下载 only calls download, so the dialog stays
        // until dismissUpdate, or a new update value without a release, removes it.
        update.release?.let { release ->
            AlertDialog(
                onDismissRequest = dismissUpdate,
                confirmButton = { TextButton({ download(release) }) { Text("下载") } },
                dismissButton = { TextButton(dismissUpdate) { Text("稍后") } },
                title = { Text("发现新版本 ${release.versionName}") },
                text = { Text(release.releaseNotes) },
            )
        }
    }
}

/** The profile's appearance part: the dark mode switch, kept in [preferences], and the update check. */
@Composable
fun ledgerBookContent(
    preferences: SharedPreferences,
    update: AppUpdateState,
    checkUpdate: () -> Unit,
    darkMode: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The whole row is the toggle target with the switch role. The Switch gets a null
        // callback, so a tap is handled once, by the row.
        Row(
            Modifier.fillMaxWidth().toggleable(darkMode.value, role = Role.Switch) {
                darkMode.value = it
                // The state changes first, so the theme recolors at once. apply saves in the
                // background, and LedgerScreen reads the stored value again only when its remember
                // starts fresh.
                preferences.edit().putBoolean("darkMode", it).apply()
            },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("深色模式", Modifier.weight(1f))
            Switch(darkMode.value, null)
        }
        // Disabled while a check runs, so taps cannot start overlapping checks; the line below
        // shows update.message when there is one.
        OutlinedButton(checkUpdate, enabled = !update.checking) { Text("检查更新") }
        update.message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

/** The logged-out 我的 card: the login panel and the sign-in through the browser. */
@Composable
fun ledgerProfileContent(state: ScreenState, model: LedgerModel) {
    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Keeps the button in view below a panel taller than the card.
        Box(Modifier.weight(1f, fill = false)) { LoginPanel(state, model) }
        // Disabled while state.busy, so a browser sign-in does not start while the model is
        // working.
        Button(model::browserLogin, enabled = !state.busy) { Text("通过浏览器登录") }
    }
}
