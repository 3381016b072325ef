/*
 * Checks the ledger's local rules with no network: how Ledger.enqueue folds edits into its queue
 * of Pending operations, how a rejected or conflicted head is replaced, discarded or resolved, and
 * how accept and withChanges take in server records. It also covers the money helpers behind
 * summaries, insights, the editor's amount and the minimum estimate, plus release parsing and the
 * swipe rule. Calls on a Ledger return a Ledger, and the tests reuse earlier values such as base
 * or conflicted as independent starting points for several outcomes.
 */
package cyber.leger

import java.math.BigInteger
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The local rules the ledger jobs rest on: the queue, conflicts, totals and the form's estimate. */
class LedgerRulesTest {
    private fun values(vararg pairs: Pair<String, String>) = JsonObject(pairs.associate { (k, v) -> k to JsonPrimitive(v) })
    /**
     * entity and id form the key "entity/id" used by records, the queue and projection, e.g.
     * entry/e1.
     */
    private fun record(entity: String, id: String, version: String, vararg pairs: Pair<String, String>) =
        Record(entity, id, version, false, values(*pairs))

    @Test
    fun enqueueCoalescesUnsentEditsAndCancelsUnsyncedCreates() {
        val created = Ledger().enqueue("entry", "e1", values("amountMinor" to "100"))
        val edited = created.enqueue("entry", "e1", values("amountMinor" to "200"))
        // A create followed by an edit of the same unsent key collapses into one queued operation
        // carrying the latest amount, 200.
        assertEquals(1, edited.queue.size)
        assertEquals("200", edited.projection().getValue("entry/e1").value("amountMinor"))
        // projection fills kind as ordinary for a plain entry, although neither queued value set
        // it.
        assertEquals("ordinary", edited.projection().getValue("entry/e1").value("kind"))
        // Deleting (null values) a create that was never sent removes it from the queue instead of
        // queuing a delete.
        assertTrue(edited.enqueue("entry", "e1", null).queue.isEmpty())
        // Once sent, a later edit is appended on the server's version instead.
        val sent = Ledger(records = mapOf("entry/e1" to record("entry", "e1", "4", "amountMinor" to "1")))
            .let { it.copy(queue = it.enqueue("entry", "e1", values("amountMinor" to "2")).queue.map { p -> p.copy(attempted = true) }) }
        val appended = sent.enqueue("entry", "e1", values("amountMinor" to "3"))
        // Both edits carry 4, the record's version, as base.
        assertEquals(listOf("4", "4"), appended.queue.map { it.operation.baseVersion })
        // Deleting a key with no record and nothing queued throws rather than doing nothing.
        assertThrows(IllegalArgumentException::class.java) { Ledger().enqueue("entry", "missing", null) }
    }

    @Test
    fun rejectedHeadIsReplacedAndOtherEntriesForItsKeyDropped() {
        // The queue built below is a1 (the rejected head for entry/a), b, then a2, a later edit of
        // the same key.
        val base = Ledger(records = mapOf("entry/a" to record("entry", "a", "7", "amountMinor" to "1")))
        val a1 = base.enqueue("entry", "a", values("amountMinor" to "2")).queue.single().copy(attempted = true, rejected = "INVALID_REQUEST")
        val b = base.enqueue("entry", "b", values("amountMinor" to "5")).queue.single()
        val a2 = a1.copy(operation = a1.operation.copy(operationId = "a2"), rejected = null)
        // A new edit of entry/a takes a1's place at the front, drops a2, and keeps b behind it;
        // the replacement is based on 7 with the rejection cleared.
        val fixed = base.copy(queue = listOf(a1, b, a2)).enqueue("entry", "a", values("amountMinor" to "3"))
        assertEquals(listOf("entry/a", "entry/b"), fixed.queue.map { it.operation.key })
        assertEquals("7", fixed.queue[0].operation.baseVersion)
        assertNull(fixed.queue[0].rejected)
        // discard drops the rejected head for a key; b has no rejection, so discarding it throws.
        assertEquals(listOf("entry/b"), base.copy(queue = listOf(a1, b)).discard("entry/a").queue.map { it.operation.key })
        assertThrows(IllegalArgumentException::class.java) { base.copy(queue = listOf(b)).discard("entry/b") }
    }

    @Test
    fun resolveKeepsMineOnTheServerVersionOrYieldsToIt() {
        // mine was submitted on base 1 with amount 2, while the server moved on to version 9 with
        // amount 8.
        val mine = record("entry", "a", "1", "amountMinor" to "2")
        val server = record("entry", "a", "9", "amountMinor" to "8")
        val start = Ledger(records = mapOf("entry/a" to record("entry", "a", "1", "amountMinor" to "1")))
        val queued = start.enqueue("entry", "a", values("amountMinor" to "2"))
        val head = queued.queue.single()
        val conflicted = queued.replace(head, head.copy(attempted = true, conflict = Versions(listOf(server), listOf(mine))))
        // Keeping mine re-queues the edit on base 9 with the conflict cleared, so projection still
        // shows 2.
        val kept = conflicted.resolve("entry/a", true)
        assertEquals("9", kept.queue.single().operation.baseVersion)
        assertNull(kept.queue.single().conflict)
        assertEquals("2", kept.projection().getValue("entry/a").value("amountMinor"))
        // Yielding drops the edit, and projection then shows the server's 8.
        val yielded = conflicted.resolve("entry/a", false)
        assertTrue(yielded.queue.isEmpty())
        assertEquals("8", yielded.projection().getValue("entry/a").value("amountMinor"))
        // A later edit for the key takes over the conflict, rebuilt against the adopted records.
        val later = conflicted.copy(queue = conflicted.queue + head.copy(operation = head.operation.copy(operationId = "next")))
        // The next edit inherits the same server record, with its own submitted amount 2, as its
        // conflict.
        val moved = later.resolve("entry/a", false).queue.single()
        assertEquals(listOf(server), moved.conflict!!.server)
        assertEquals("2", moved.conflict!!.submitted.single().value("amountMinor"))
    }

    @Test
    fun acceptAppliesTheServerRecordAndRebasesTheNextEdit() {
        val first = Ledger().enqueue("loan", "l", values("product" to "花呗"))
        val head = first.queue.single().copy(attempted = true)
        // Two writes of one loan are queued: the attempted create and a follow-up with no base,
        // since the create has no server version yet.
        val ledger = first.replace(first.queue.single(), head)
            .let { it.copy(queue = it.queue + Pending(head.operation.copy(operationId = "2", baseVersion = null))) }
        // Accepting the head with a group at version 5 stores the record at 5 and rebases the
        // follow-up onto 5.
        val accepted = ledger.accept(ledger.queue.first(), Group("5", listOf(record("loan", "l", "5", "product" to "花呗"))))
        assertEquals("5", accepted.records.getValue("loan/l").version)
        assertEquals("5", accepted.queue.single().operation.baseVersion)
        // Versions compare as numbers: 10 is newer than 9.
        val newer = accepted.withChanges(listOf(record("loan", "l", "10", "product" to "a"))).withChanges(listOf(record("loan", "l", "9", "product" to "b")))
        // Applying 10 and then 9 keeps 10's value a; a string compare, where "9" sorts after "10",
        // would keep b.
        assertEquals("a", newer.records.getValue("loan/l").value("product"))
    }

    @Test
    fun repaymentsAreMirroredAndTheirEntriesCannotBeEditedDirectly() {
        val ledger = Ledger(records = mapOf("installment/i" to record("installment", "i", "1", "loanId" to "l")))
            .enqueue("repayment", "r", values("installmentId" to "i", "amountMinor" to "500", "occurredAt" to "2026-01-02T03:04:05Z"))
        // The installment names loan l, so the queued repayment lists installment/i and then
        // loan/l as parents.
        assertEquals(listOf("installment/i", "loan/l"), ledger.queue.single().parents)
        // projection derives an entry/r from the repayment, with kind repayment and its amount
        // 500.
        val entry = ledger.projection().getValue("entry/r")
        assertEquals("repayment", entry.value("kind"))
        assertEquals("500", entry.value("amountMinor"))
        // That derived entry is changed only through its repayment, so enqueueing entry/r directly
        // throws.
        assertThrows(IllegalArgumentException::class.java) { ledger.enqueue("entry", "r", values("amountMinor" to "1")) }
    }

    @Test
    fun summariesAndInsightsSplitPaidDueOverdueAndUpcoming() {
        val today = LocalDate.of(2026, 3, 10)
        val overdue = record("installment", "i1", "1", "loanId" to "l", "dueOn" to "2026-03-01", "amountDueMinor" to "10000")
        val upcoming = record("installment", "i2", "1", "loanId" to "l", "dueOn" to "2026-03-10", "amountDueMinor" to "3000")
        val paid = record("repayment", "r", "1", "installmentId" to "i1", "amountMinor" to "4000")
        val income = record("entry", "e", "1", "direction" to "income", "amountMinor" to "9000", "occurredAt" to "2026-03-05T02:00:00Z")
        val old = record("entry", "o", "1", "direction" to "expense", "amountMinor" to "1", "occurredAt" to "2025-01-05T02:00:00Z")
        val records = listOf(overdue, upcoming, paid, income, old)
        // i1 owes 10000 with 4000 repaid, so summarize gives 4000 paid, 6000 left, and overdue
        // because its due day is already past.
        assertEquals(InstallmentSummary(BigInteger("4000"), BigInteger("6000"), true), summarize(overdue, records, today))
        // i2 falls due on today itself and is not yet overdue.
        assertFalse(summarize(upcoming, records, today).overdue)
        val insights = ledgerInsights(records, YearMonth.of(2026, 3), today)
        // history holds 6 months keyed by YearMonth, and the chosen month's income is the single
        // 9000 entry.
        assertEquals(6, insights.history.size)
        assertEquals(BigInteger("9000"), insights.history.getValue(YearMonth.of(2026, 3)).income)
        // due adds both amounts due, 10000 + 3000 = 13000, ignoring repayments; overdue is i1's
        // unpaid 6000, and upcoming is i2's 3000.
        assertEquals(BigInteger("13000"), insights.due)
        assertEquals(BigInteger("6000"), insights.overdue)
        assertEquals(BigInteger("3000"), insights.upcoming)
        // A negative amount prints with the − sign character rather than a hyphen: -1280 becomes
        // −12.80.
        assertEquals("−12.80", insightMoney(BigInteger("-1280")))
        // Only the income's day becomes a group key; the older expense adds none.
        assertEquals(listOf(LocalDate.of(2026, 3, 5)), groupedTransactions(listOf(income, old), LocalDate.of(2026, 3, 5)).keys.toList())
    }

    @Test
    fun editorAmountsAndTheMinimumEstimate() {
        // minorUnits trims spaces and scales by 100, so " 12.8 " gives "1280"; three decimals and
        // zero both throw.
        assertEquals("1280", minorUnits(" 12.8 "))
        assertThrows(IllegalArgumentException::class.java) { minorUnits("12.345") }
        assertThrows(IllegalArgumentException::class.java) { minorUnits("0") }
        // A rate of 5 on 1234 gives 61.70, i.e. 5% of the amount; the fourth argument is added on
        // top, so 10% of 1000 plus 10 gives 110.00, and a blank fourth argument counts as zero.
        assertEquals("61.70", estimateMinimum("花呗", "1234", "5", ""))
        assertEquals("110.00", estimateMinimum("微信分付", "1000", "10", "10"))
        // A blank rate throws with a message naming 比例; a non-numeric amount throws as well.
        val missing = assertThrows(IllegalArgumentException::class.java) { estimateMinimum("花呗", "1000", "", "0") }
        assertTrue(missing.message!!.contains("比例"))
        assertThrows(IllegalArgumentException::class.java) { estimateMinimum("花呗", "abc", "5", "0") }
    }

    @Test
    fun releasesMustComeFromTheUpdateServerAndBeNewer() {
        val body = """{"versionCode":6,"versionName":"0.1.5","downloadUrl":"https://u.example/android/releases/6/app.apk","releaseNotes":"x"}"""
        // newerThan compares versionCode: 6 against 5 passes, 5 against 5 does not.
        assertTrue(parseAppRelease(body, "https://u.example").newerThan(5))
        assertFalse(parseAppRelease(body.replace("6,", "5,").replace("/6/", "/5/"), "https://u.example").newerThan(5))
        // Each of these URLs must be refused: another host, a release number in the path that
        // differs from versionCode (7 against 6), a file name starting with a dot, and plain http.
        listOf("https://other.example/android/releases/6/app.apk", "https://u.example/android/releases/7/app.apk",
            "https://u.example/android/releases/6/.app.apk", "http://u.example/android/releases/6/app.apk").forEach { url ->
            assertThrows(IllegalArgumentException::class.java) { parseAppRelease(body.replace("https://u.example/android/releases/6/app.apk", url), "https://u.example") }
        }
    }

    @Test
    fun onlyADominantSwipeTowardTheAnchoredEdgeCounts() {
        // Anchored right, only a leftward dx past 30 counts; anchored left, only a rightward one;
        // with dy equal to dx the horizontal move is not dominant and does not count.
        assertTrue(inwardSwipe(right = true, dx = -40f, dy = 5f, threshold = 30f))
        assertFalse(inwardSwipe(right = true, dx = 40f, dy = 5f, threshold = 30f))
        assertTrue(inwardSwipe(right = false, dx = 40f, dy = 5f, threshold = 30f))
        assertFalse(inwardSwipe(right = false, dx = 40f, dy = 40f, threshold = 30f))
    }
}
