/*
 * Drives MainActivity under Robolectric against the servers Host launches. It checks the
 * logged-out start, the account restored after a restart, a sync started by a validated network,
 * and a revoked account. HostRule runs first and points the server preferences at Host.url, then
 * the compose rule launches the activity. Each test signs in with a fresh email, writes as another
 * device through Host.api, and polls the model's state until the expected record or text appears.
 */
package cyber.leger

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The start, logged out and after a restart; sync on a validated network; a revoked account locks the ledger. */
@RunWith(AndroidJUnit4::class)
class AppTest {
    /**
     * Order 0 runs before order 1, because the preferences must hold Host's addresses before
     * MainActivity builds its model.
     */
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * An income entry's values as another device sends them; amountMinor travels as a string, 4200
     * minor units.
     */
    private val values = JsonObject(mapOf("direction" to JsonPrimitive("income"), "amountMinor" to JsonPrimitive("4200"),
        "occurredAt" to JsonPrimitive("2026-01-02T03:04:05Z")))

    @Test
    fun startsLoggedOut() {
        rule.onNodeWithText("薄荷账本").assertIsDisplayed()
        rule.onNodeWithText("请到『我的』登录后查看账本").assertIsDisplayed()
        listOf("概览", "流水", "贷款", "我的").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        assertNull(rule.activity.model.state.value.key)
    }

    @Test
    fun aRestartRestoresTheAccountFromTheVaultAndSyncs() {
        val email = Host.newEmail()
        val session = Host.account(email, "password123")
        Host.signIn(rule, email, "password123")
        val key = rule.activity.model.state.value.key
        // Written after sign-in by another device, so the record can reach this device only
        // through a later sync.
        runBlocking { Host.api.operate(session.accessToken, Operation(newId(), "entry", "elsewhere", "put", null, values)) }
        // The recreated activity must come back with the same key and pull entry/elsewhere without
        // a new sign-in.
        rule.activityRule.scenario.recreate()
        rule.waitUntil(20_000) { rule.activity.model.state.value.ledger.records.containsKey("entry/elsewhere") }
        assertEquals(key, rule.activity.model.state.value.key)
        // The vault itself: a second instance reads back what the model saved.
        val vault = EncryptedVault(ApplicationProvider.getApplicationContext(), "${Host.url}/${Host.url}/realms/leger")
        assertEquals(key, vault.active)
        assertEquals(rule.activity.model.state.value.ledger.records, vault.load(key!!).records)
        vault.close()
    }

    @Test
    fun aValidatedNetworkStartsASync() {
        val email = Host.newEmail()
        val session = Host.account(email, "password123")
        Host.signIn(rule, email, "password123")
        // Waits out the first sync, so the record written next can only arrive through the sync
        // that the network callback starts.
        Host.synced(rule)
        runBlocking { Host.api.operate(session.accessToken, Operation(newId(), "entry", "elsewhere", "put", null, values)) }
        val connectivity = rule.activity.getSystemService(ConnectivityManager::class.java)!!
        val validated = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
        // Every callback the app registered hears that the active network gained the validated
        // capability.
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, validated) }
        rule.waitUntil(20_000) { rule.activity.model.state.value.ledger.records.containsKey("entry/elsewhere") }
    }

    @Test
    fun aRevokedAccountLocksTheLedgerAndOffersOnlyTheServerSwitch() {
        val email = Host.newEmail()
        Host.account(email, "password123")
        Host.signIn(rule, email, "password123")
        Host.synced(rule)
        // Revokes the account on the server side only; the app learns of it on the 同步 tap that
        // follows.
        Host.post("/stub/revoke", """{"email":"$email"}""")
        rule.onNodeWithContentDescription("同步").performClick()
        Host.waitFor(rule, "账本已锁定，待同步操作已保留")
        assertTrue(rule.activity.model.state.value.ledger.locked)
        rule.onNodeWithText("切换服务器").assertIsDisplayed()
        // Once the ledger is locked, the 同步 action is gone and 切换服务器 is the only way left.
        rule.onAllNodesWithContentDescription("同步").assertCountEquals(0)
    }
}
