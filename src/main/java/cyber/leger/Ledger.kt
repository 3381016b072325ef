/*
 * Builds the local side of ledger writes. parentsOf names the records an installment or repayment
 * hangs from, localGroup turns an Operation into the records it should produce locally, and
 * summarize totals repayments against one installment. Record keys take the form entity/id, and
 * parent references are built the same way.
 */
package cyber.leger

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.time.LocalDate
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.Serializable

/**
 * Decoding tolerates fields the model does not declare.
 */
val wire = Json { ignoreUnknownKeys = true }

fun newId(): String {
    return UUID.randomUUID().toString()
}

private fun parentsOfRef(
    values: JsonObject?,
    name: String,
): String? {
    return values?.get(name)?.jsonPrimitive?.contentOrNull
}

internal fun parentsOf(
    entity: String,
    values: JsonObject?,
    records: Map<String, Record>,
): List<String> {
    return when (entity) {
        "installment" -> {
            listOfNotNull(parentsOfRef(values, "loanId")?.let { "loan/$it" })
        }
        "repayment" -> {
            val installmentRef = parentsOfRef(values, "installmentId")
            if (installmentRef == null) {
                emptyList()
            } else {
                val installmentKey = "installment/$installmentRef"
                // The loan is found through the already-known installment record, so an unknown
                // installment or an empty loanId leaves only the installment key.
                val loanRef = records[installmentKey]?.value("loanId")?.takeIf(String::isNotEmpty)
                listOfNotNull(installmentKey, loanRef?.let { "loan/$it" })
            }
        }
        else -> emptyList()
    }
}

// A repayment is mirrored by a linked expense entry that shares its version and deletion state.
internal fun localGroup(
    op: Operation,
    records: Map<String, Record>,
): List<Record> {
    val old = records[op.key]
    val deleted = op.action == "delete"
    val values = op.values?.toMutableMap()
    // A repayment reuses the entry id already stored on its record, else the operation id, so
    // later edits and deletes reach the same mirrored entry.
    val entryId = if (op.entity == "repayment") old?.value("entryId")?.takeIf(String::isNotEmpty) ?: op.id else null
    // Entry operations are always stored with kind ordinary, which keeps them apart from repayment
    // mirrors.
    if (op.entity == "entry") values?.set("kind", JsonPrimitive("ordinary"))
    if (entryId != null) values?.set("entryId", JsonPrimitive(entryId))
    val primary = Record(
        op.entity,
        op.id,
        op.baseVersion,
        deleted,
        values?.let(::JsonObject),
    )
    if (entryId == null) return listOf(primary)
    val entry =
        Record(
            "entry",
            entryId,
            op.baseVersion,
            deleted,
            op.values?.let { values ->
                buildJsonObject {
                    put("kind", "repayment")
                    put("direction", "expense")
                    listOf("amountMinor", "occurredAt", "note").forEach { name ->
                        values[name]?.let { put(name, it) }
                    }
                }
            },
        )
    return listOf(primary, entry)
}

fun summarize(
    installment: Record,
    records: Collection<Record>,
    today: LocalDate = ledgerToday(),
): InstallmentSummary {
    val paid =
        records
            .filter { !it.deleted && it.entity == "repayment" && it.value("installmentId") == installment.id }
            .fold(BigInteger.ZERO) { total, record -> total + BigInteger(record.value("amountMinor")) }
    val remaining = (BigInteger(installment.value("amountDueMinor")) - paid).max(BigInteger.ZERO)
    // Overdue holds only when a balance remains and today is strictly after dueOn, matching the
    // overdue split in ledgerInsights.
    val overdue = remaining.signum() > 0 && today > LocalDate.parse(installment.value("dueOn"))
    return InstallmentSummary(paid, remaining, overdue)
}

/*
 * Keeps the sync state as immutable snapshots: server records keyed "entity/id", auth and cursor
 * fields, and a queue of pending operations in user order. Pulls merge through withChanges, user
 * edits go through enqueue, and server replies go through accept, resolve and discard, which act
 * on the first queued entry for a key. Each method returns a copy rather than mutating. Base
 * versions chain forward, so after a head is accepted or resolved, the next entry for the same key
 * is rebased on the server's version.
 */
/** The complete local state: views of the server state plus the user's unpushed work. */
@Serializable
data class Ledger(
    val email: String? = null,
    val refreshToken: String? = null,
    val token: String? = null,
    val oidcSubject: String? = null,
    val locked: Boolean = false,
    val cursor: String? = null,
    val records: Map<String, Record> = emptyMap(),
    val queue: List<Pending> = emptyList(),
) {
    /** Applies pulled records, keeping a stored record unless the pulled version is newer. */
    fun withChanges(changes: List<Record>): Ledger {
        val applied = records.toMutableMap()
        for (change in changes) {
            val current = applied[change.key]
            // Versions compare numerically as BigInteger, so "10" beats "9" even though string
            // order would not. An equal version keeps the stored record.
            if (current == null || change.version!!.toBigInteger() > current.version!!.toBigInteger()) {
                applied[change.key] = change
            }
        }
        return copy(records = applied)
    }

    /** The user's view: server records with the queued operations applied in order. */
    fun projection(): Map<String, Record> {
        val view = records.toMutableMap()
        for (pending in queue) {
            // Each operation sees the view left by earlier ones, and the records it yields
            // overwrite entries, so queue order decides which edit shows.
            for (record in localGroup(pending.operation, view)) view[record.key] = record
        }
        return view
    }

    /** The write path: enqueue, or coalesce against the queue the operation would surface below. */
    fun enqueue(entity: String, id: String, values: JsonObject?): Ledger {
        require(!locked)
        val key = "$entity/$id"
        val projected = projection()
        val current = projected[key]
        // Records whose kind is "repayment" cannot be edited or deleted here.
        require(current?.value("kind") != "repayment")
        // Rejects edits to a deleted record, and a delete of a record that does not exist.
        require(current?.deleted != true && (current != null || values != null))

        val chain = queue.filter { it.operation.key == key }
        val lower = chain.lastOrNull()
        val action = if (values == null) "delete" else "put"
        // A delete passes the record's current values and a put passes the new ones.
        val base = parentsOf(entity, if (values == null) current?.values else values, projected)

        // Resolve any pending rejection. Discarding an unsynced create cancels it instead.
        chain.firstOrNull()?.takeIf { it.rejected != null }?.let { rejected ->
            val replacement = if (values == null && rejected.operation.baseVersion == null) null
            else Pending(Operation(
                newId(),
                entity = entity,
                id = id,
                action = action,
                baseVersion = rejected.operation.baseVersion,
                values = values,
            ), parents = base)

            // The rejected entry is swapped for the new operation and every other entry for the
            // key is dropped. For example, [A1 rejected, B, A2] with a put on A becomes [A1', B].
            return copy(queue = queue.flatMap { if (it === rejected) listOfNotNull(replacement) else if (it.operation.key == key) emptyList() else listOf(it) })
        }

        // Only an entry that was never sent and has no conflict may be rewritten; otherwise the
        // edit is appended.
        if (lower != null && !lower.attempted && lower.conflict == null) {
            val shortened = queue.filter { it !== lower }
            // No server record means the key exists only as a queued create.
            if (values == null && records[key] == null) {
                // A create deleted before reaching the server cancels itself.
                if (shortened.none { it.operation.key == key }) return copy(queue = shortened)
            }
            // replace in place, keeping position and base version
            val replaced = queue.map { if (it === lower) Pending(
                Operation(
                    newId(),
                    entity = entity,
                    id = id,
                    action = action,
                    baseVersion = lower.operation.baseVersion,
                    values = values,
                ),
                parents = base,
            ) else it }

            return copy(queue = replaced)
        }

        // The base is the server's version, which is null for a create.
        return copy(queue = queue + Pending(Operation(
            newId(),
            entity = entity,
            id = id,
            action = action,
            baseVersion = records[key]?.version,
            values = values,
        ), parents = base))
    }

    /**
     * Requires a rejected head; all queued entries for the key are dropped, and first throws if
     * none exist.
     */
    fun discard(key: String): Ledger {
        val head = queue.first { it.operation.key == key }
        require(head.rejected != null)
        return copy(queue = queue.filter { it.operation.key != key })
    }

    /** Resolves a conflict: either re-syncs local intent on the server view or yields to it. */
    fun resolve(key: String, keepLocal: Boolean): Ledger {
        val head = queue.first { it.operation.key == key }
        val conflict = requireNotNull(head.conflict)
        val adopted = withChanges(conflict.server)
        // Reads back the merged records, so a server record older than the stored one yields the
        // stored one.
        val server = conflict.server.map { adopted.records.getValue(it.key) }
        val current = server.first { it.key == key }
        val operation = head.operation
            // Keeping a local delete against a record the server already deleted falls through and
            // yields instead.
            if (keepLocal && (!current.deleted || operation.action != "delete")) {
                // Keep local intent against the new server basis, already in its queue position.
                val replacement = Pending(
                    operation = operation.copy(
                        newId(),
                        baseVersion = current.version,
                    ),
                    parents = head.parents
                )
                // The new id and base let the same intent be sent again from its original
                // position.
                return adopted.replace(head, replacement)
            }

            val remaining = adopted.replace(head, null)
            val next = remaining.queue.firstOrNull { it.operation.key == key } ?: return remaining

            // The conflict moves to the next entry for the key, with the client side rebuilt
            // against the adopted records.
            return remaining.replace(next, next.copy(
                conflict = Versions(
                    server = server,
                    submitted = localGroup(next.operation, adopted.records),
                )
            ))
    }

    /** On acceptance the server's record wins and the next queued operation is based on it. */
    fun accept(head: Pending, group: Group): Ledger {
        val key = head.operation.key
        // Throws if the group has no record for the head's key.
        val accepted = group.changes.first { it.key == key }
        val applied = withChanges(group.changes)
        val remaining = applied.replace(head, null)
        val next = remaining.queue.firstOrNull { it.operation.key == key } ?: return remaining
        // The next queued edit for the key now builds on the version the server just assigned.
        return remaining.replace(next, next.copy(operation = next.operation.copy(baseVersion = accepted.version)))
    }

    /**
     * Matches by identity, and a null replacement removes the entry.
     */
    fun replace(old: Pending, pending: Pending?): Ledger =
        copy(queue = queue.flatMap { if (it === old) listOfNotNull(pending) else listOf(it) })
}

/**
 * The minimum repayment in yuan: base × ratio% + extra, rounded to the fen. A blank extra counts as
 * zero; a missing ratio or a bad amount throws IllegalArgumentException with the text the form shows.
 */
fun estimateMinimum(product: String, base: String, ratio: String, extra: String): String {
    val percent = requireNotNull(ratio.trim().toBigDecimalOrNull()) { "${product.ifBlank { "此贷款" }}未设置最低还款比例，请按账单填写。" }
    val principal = requireNotNull(base.trim().toBigDecimalOrNull()) { "请填写有效的本金金额。" }
    val added = if (extra.isBlank()) BigDecimal.ZERO else requireNotNull(extra.trim().toBigDecimalOrNull()) { "请填写有效的利息及其他款项金额。" }
    require(principal.signum() >= 0 && added.signum() >= 0 && percent.signum() > 0) { "金额和比例不能为负数。" }
    return (principal * percent.movePointLeft(2) + added).setScale(2, RoundingMode.HALF_UP).toPlainString()
}
