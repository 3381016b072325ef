/*
 * Builds the local side of ledger writes. parentsOf names the records an installment or repayment
 * hangs from, localGroup turns an Operation into the records it should produce locally, and
 * summarize totals repayments against one installment. Record keys take the form entity/id, and
 * parent references are built the same way.
 */
package cyber.leger

import java.math.BigInteger
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Decoding tolerates fields the model does not declare.
 */
val wire = Json { ignoreUnknownKeys = true }

fun newId(): String {
    return UUID.randomUUID().toString()
}

private fun parentsOfRef(
    values: kotlinx.serialization.json.JsonObject?,
    name: String,
): String? {
    return values?.get(name)?.jsonPrimitive?.contentOrNull
}

internal fun parentsOf(
    entity: String,
    values: kotlinx.serialization.json.JsonObject?,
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
    today: LocalDate = LocalDate.now(ZoneId.of("Asia/Shanghai")),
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
