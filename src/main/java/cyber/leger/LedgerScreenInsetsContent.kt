/*
 * Renders the ledger screen inside the insets it is given, choosing one of two layouts from
 * ScreenState. With an account key and an unlocked ledger it shows the header and a Book keyed to
 * that account, then stops. Otherwise it shows an optional locked notice, either the profile card
 * or a prompt chosen by loggedOutPage, and a navigation bar that writes loggedOutPage. The busy
 * flag both shows a progress bar and disables sync and navigation.
 */
package cyber.leger

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Adds no state of its own: every recomposition reads the current values of the passed-in state
 * holders.
 */
internal class LedgerScreenInsetsContent(
    private val state: ScreenState,
    private val loggedOutPage: MutableState<LedgerPage>,
    private val model: LedgerModel,
    private val login: () -> Unit,
    private val replace: () -> Unit,
    private val quickDraft: QuickDraft?,
    private val overlayAccount: String?,
    private val toggleOverlay: (String) -> Unit,
    private val loginSettings: MutableState<Boolean>,
    private val preferences: SharedPreferences,
    private val update: AppUpdateState,
    private val checkUpdate: () -> Unit,
    private val darkMode: MutableState<Boolean>,
) {
    /**
     * The insets are applied before the 20dp side padding, so content keeps clear of the space the
     * caller reserved.
     */
    @Composable
    operator fun invoke(insets: PaddingValues) {
        // Read once so every branch below tests the same key within one composition.
        val key = state.key
        Column(
            Modifier
                .fillMaxSize()
                .padding(insets)
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    "薄荷账本",
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                // Switching servers is offered only with no active account or a locked ledger; it
                // just sets loginSettings.
                if (key == null || state.ledger.locked) {
                    TextButton({ loginSettings.value = true }) { Text("切换服务器") }
                }
                // Sync needs a key, an unlocked ledger and a token, and is disabled while busy so
                // another sync cannot start from here.
                if (key != null && !state.ledger.locked && state.ledger.token != null) {
                    IconButton(
                        model::sync,
                        Modifier.semantics { contentDescription = "同步" },
                        enabled = !state.busy,
                    ) {
                        Text("⟳")
                    }
                }
            }
            if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // A message shows in the error colour whichever layout follows.
            state.message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (key != null && !state.ledger.locked) {
                // Keying on the account means state remembered inside Book is dropped when the
                // account changes instead of carrying over to another account.
                androidx.compose.runtime.key(key) {
                    // A draft for another account becomes null, e.g. a draft for "a" while key is
                    // "b" is not passed on.
                    val draft = quickDraft?.takeIf { it.account == key }
                    // The overlay counts as on only when it belongs to this same account.
                    val overlayEnabled = overlayAccount == key
                    Book(
                        key = key,
                        state = state,
                        model = model,
                        onLogin = login,
                        onLoginThisAccount = replace,
                        quickDraft = draft,
                        overlayEnabled = overlayEnabled,
                        toggleOverlay = { toggleOverlay(key) },
                        profileContent = {
                            ledgerBookContent(preferences, update, checkUpdate, darkMode)
                        },
                    )
                }
                // Skips the locked notice, logged-out pages and navigation bar.
                return@Column
            }
            // Reached with a key only when locked, so the notice sits above the logged-out pages.
            if (state.ledger.locked) {
                Text("账本已锁定，待同步操作已保留。恢复授权后请使用原邮箱登录。")
            }
            when (loggedOutPage.value) {
                LedgerPage.Profile -> {
                    Text("我的", style = MaterialTheme.typography.titleLarge)
                    // weight(1f) makes the card fill the remaining height; the Spacer below does
                    // this for other pages, keeping navigation at the bottom either way.
                    Card(
                        Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .padding(top = 16.dp),
                        shape = RoundedCornerShape(28.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surface,
                        ),
                    ) {
                        ledgerProfileContent(state, model)
                    }
                }
                else -> Text("请到『我的』登录后查看账本")
            }
            if (loggedOutPage.value != LedgerPage.Profile) Spacer(Modifier.weight(1f))
            // Both callbacks write loggedOutPage, which recomposes this screen on the chosen page.
            LedgerNavigation(
                tab = loggedOutPage.value,
                ready = !state.busy,
                onAdd = { loggedOutPage.value = LedgerPage.Profile },
                select = { loggedOutPage.value = it },
            )
        }
    }
}
