/*
 * The ledger's pages from MainActivity against the stand-ins: entries, loans, the
 * overview, pending changes, WeChat binding and sign-out; other devices write through Host.api.
 */
package cyber.leger

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Instant
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** One test per job through Book; the last one is a harmless mistake (a repayment the server refuses). */
@RunWith(AndroidJUnit4::class)
class BookTest {
    /**
     * HostRule at order 0 sets the server preferences before the activity rule launches
     * MainActivity.
     */
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Field initializers run for each test instance before the rules, so every test gets its own
     * fresh account; Host.url starts the servers on first use.
     */
    private val email = Host.newEmail()
    private val session = Host.account(email, "password-1")
    /**
     * A getter, so each use reads the model's current state rather than a snapshot.
     */
    private val state get() = rule.activity.model.state.value

    private fun click(text: String) {
        rule.onNodeWithText(text).performClick()
        Host.idle(rule)
    }

    /** The dialog's button where the screen behind has one of the same name. */
    private fun confirm(text: String) {
        // Matches only the button inside a dialog, where onNodeWithText would find two nodes with
        // the same text.
        rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
        Host.idle(rule)
    }

    /** Fills the open editor, saves and waits until sync has sent what it can. */
    private fun save(vararg fields: Pair<String, String>) {
        fields.forEach { (label, text) -> rule.onNodeWithText(label).performTextReplacement(text) }
        click("保存")
        // all is true on an empty queue, so this returns once every item was sent or is held by a
        // conflict or a rejection.
        rule.waitUntil(20_000) { state.ledger.queue.all { it.conflict != null || it.rejected != null } }
        Host.idle(rule)
    }

    /** Signs in and waits until the first sync, the model's background job, has ended. */
    private fun signIn() {
        Host.signIn(rule, email, "password-1")
        Host.synced(rule)
    }

    /** Another device's write; no values deletes. Returns the new version. */
    private fun remote(entity: String, id: String, base: String?, vararg values: Pair<String, String>) = runBlocking {
        // Passing no values gives a null body and a delete. base is the version the write expects,
        // and null for a new record.
        val json = JsonObject(values.associate { it.first to JsonPrimitive(it.second) }).takeIf { values.isNotEmpty() }
        Host.api.operate(session.accessToken, Operation(newId(), entity, id, if (json == null) "delete" else "put", base, json))
    }.changes.first().version

    @Test
    fun entryIsAddedEditedAndDeleted() {
        signIn()
        // hasText with an empty substring matches any node that has text, so this picks the
        // clickable sibling of 概览 that has no text at all.
        rule.onNode(hasClickAction() and hasAnySibling(hasText("概览")) and !hasText("", substring = true)).performClick()
        // Amounts are typed in yuan and saved as an expense, so 12.80 appears as −12.80 in 流水.
        save("金额（元）" to "12.80", "备注（选填）" to "午饭")
        click("流水")
        rule.onNodeWithText("−12.80").assertExists()
        click("午饭")
        click("编辑")
        save("金额（元）" to "20")
        rule.onNodeWithText("−20.00").assertExists()
        // 20 yuan is stored as 2000 minor units, held as a string.
        assertEquals("2000", state.ledger.records.values.single().value("amountMinor"))
        click("午饭")
        click("删除")
        // The first tap asks and the second confirms; each lookup expects a single match.
        click("删除")
        rule.waitUntil(20_000) { state.ledger.queue.isEmpty() }
        // Once the queue has drained, the record stays in the ledger marked deleted; only its 流水
        // row disappears.
        assertTrue(state.ledger.records.values.single().deleted)
        rule.onNodeWithText("午饭").assertDoesNotExist()
    }

    @Test
    fun loanInstallmentRepaymentAndItsEntry() {
        signIn()
        click("贷款")
        click("新增贷款")
        save("本金（元）" to "3000", "产品名称" to "花呗", "总期数" to "3")
        click("查看分期")
        click("新增分期")
        // Due 20 days from today in ledgerZone, with 1000 owed against the 3000 principal spread
        // over 3 terms.
        save("期次" to "1", "到期日（YYYY-MM-DD）" to ledgerToday().plusDays(20).toString(), "应还金额（元）" to "1000")
        rule.onNodeWithText("已还 0.00 · 待还 1000.00").assertExists()
        click("查看")
        click("新增还款")
        save("金额（元）" to "400")
        click("‹ 返回贷款")
        // After 400 of the 1000 is repaid, 400.00 is paid and 600.00 remains.
        rule.onNodeWithText("已还 400.00 · 待还 600.00").assertExists()
        // The repayment's mirrored entry leads to the repayment.
        click("流水")
        click("还款支出")
        click("查看还款")
        rule.onNodeWithText("关联还款").assertExists()
        rule.onNodeWithText("−400.00").assertExists()
    }

    @Test
    fun overviewTotalsAndTheDaysTransactions() {
        val month = YearMonth.now(ledgerZone)
        // Gives 10:00 on the given day of the current month in ledgerZone, as an ISO instant.
        fun at(day: Int) = month.atDay(day).atTime(10, 0).atZone(ledgerZone).toInstant().toString()
        remote("entry", "pay", null, "direction" to "income", "amountMinor" to "5000", "occurredAt" to at(1), "note" to "工资")
        remote("entry", "tea", null, "direction" to "expense", "amountMinor" to "1280", "occurredAt" to at(2), "note" to "奶茶")
        signIn()
        // Written before sign-in, so the first sync pulls both. The 5000 income and 1280 expense
        // show as 50.00 and 12.80, with their difference 37.20.
        listOf("50.00", "12.80", "37.20").forEach { rule.onNodeWithText(it).assertExists() }
        // The day page for the 2nd lists only that day's entry.
        click("${month.monthValue}月2日")
        rule.onNodeWithText("奶茶").assertExists()
        rule.onNodeWithText("工资").assertDoesNotExist()
        click("返回概览")
        rule.onNodeWithContentDescription("上月").performClick()
        // The previous month holds none of these records, so the 37.20 difference is absent.
        rule.onNodeWithText("37.20").assertDoesNotExist()
    }

    @Test
    fun conflictsKeepMineOrTakeTheServers() {
        val fields = arrayOf("direction" to "expense", "amountMinor" to "500", "occurredAt" to Instant.now().toString())
        remote("entry", "shared", null, *fields, "note" to "原始")
        signIn()
        var note = "原始"
        listOf("保留我的" to "我的", "采用服务器" to "服务器").forEachIndexed { round, (choice, winner) ->
            remote("entry", "shared", state.ledger.records.getValue("entry/shared").version, *fields, "note" to "服务器$round")
            click("流水")
            click(note)
            click("编辑")
            save("备注（选填）" to "我的$round")
            click("我的")
            click("待处理 (1)")
            click("处理冲突")
            // In round 0, 保留我的 leaves 我的0; in round 1, 采用服务器 leaves 服务器1. Either way the queue is
            // empty afterwards.
            click(choice)
            // note carries the text the entry now shows into the next round's tap.
            note = "$winner$round"
            assertEquals(note, state.ledger.records.getValue("entry/shared").value("note"))
            assertTrue(state.ledger.queue.isEmpty())
        }
    }

    @Test
    fun bindingCodeThenSignOutRevokesTheSession() {
        signIn()
        click("我的")
        click("绑定微信")
        rule.onNodeWithText("绑定码：", substring = true).assertExists()
        click("完成")
        // 完成 clears the binding code from the state.
        assertNull(state.binding)
        val token = state.ledger.token!!
        click("退出登录")
        confirm("退出登录")
        assertNull(state.key)
        rule.onNodeWithText("通过浏览器登录").assertExists()
        // The token kept from before sign-out must now fail on the server, which shows the session
        // was revoked.
        assertTrue(runCatching { runBlocking { Host.api.account(token) } }.isFailure)
    }

    @Test
    fun aRepaymentForAnInstallmentDeletedElsewhereIsRejectedThenDiscarded() {
        remote("loan", "car", null, "product" to "车贷", "principalMinor" to "100000", "repaymentMode" to "installment", "installmentCount" to "12")
        val version = remote("installment", "first", null, "loanId" to "car", "number" to "1", "dueOn" to ledgerToday().toString(), "amountDueMinor" to "9000")
        signIn()
        click("贷款")
        click("查看分期")
        click("查看")
        // Deleted remotely on the version returned at creation, while this device still shows the
        // installment. The repayment saved next therefore points at an installment the server no
        // longer has.
        remote("installment", "first", version)
        click("新增还款")
        save("金额（元）" to "90")
        click("我的")
        click("待处理 (1)")
        // The refused item is listed under the label that errorLabel gives INVALID_REQUEST.
        rule.onNodeWithText(errorLabel("INVALID_REQUEST")).assertExists()
        click("放弃")
        // The item's 放弃 opens a dialog whose button has the same text, so confirm is used.
        confirm("放弃")
        rule.onNodeWithText("没有待处理的更改").assertExists()
        assertTrue(state.ledger.queue.isEmpty())
    }
}
