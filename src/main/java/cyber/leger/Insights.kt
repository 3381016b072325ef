/*
 * Groups insight data: Cash per month and per day, plus due, overdue and upcoming amounts.
 */
package cyber.leger

import java.math.BigDecimal
import java.math.BigInteger
import java.time.LocalDate
import java.time.YearMonth
import java.time.Instant
import java.time.ZoneId

data class Insights(
    val history: Map<YearMonth, Cash>,
    val days: Map<LocalDate, Cash>,
    val due: BigInteger,
    val overdue: BigInteger,
    val upcoming: BigInteger,
)

/*
 * Turns synced records into ledger views. Each occurredAt instant maps to a date in the
 * Asia/Shanghai zone, groupedTransactions buckets records by that day, and ledgerInsights folds
 * entries, repayments and installments into month totals. An unparseable occurredAt gives a null
 * day, which keeps a record out of day-based totals.
 */
val ledgerZone: ZoneId = ZoneId.of("Asia/Shanghai")
fun ledgerToday(): LocalDate = LocalDate.now(ledgerZone)

/**
 * A missing or malformed occurredAt yields null instead of throwing.
 */
fun Record.transactionInstant(): Instant? =
    runCatching { Instant.parse(value("occurredAt")) }.getOrNull()

fun Record.ledgerDay(): LocalDate? =
    transactionInstant()?.atZone(ledgerZone)?.toLocalDate()

// Newest first, grouped by ledger day; a given day narrows the result to that day only.
fun groupedTransactions(
    entries: List<Record>,
    day: LocalDate?,
): Map<LocalDate?, List<Record>> {
    // Null instants sort last when descending, and groupBy keeps encounter order, so keys run
    // newest day first with any null-day bucket at the end.
    val grouped = entries.sortedByDescending { it.transactionInstant() }
        .groupBy { it.ledgerDay() }
    return if (day == null) grouped else grouped[day]?.let { mapOf<LocalDate?, List<Record>>(day to it) }.orEmpty()
}

fun insightMoney(cents: BigInteger): String =
    (if (cents.signum() < 0) "−" else "") + yuan(cents.abs().toString())

fun ledgerInsights(
    records: List<Record>,
    month: YearMonth,
    today: LocalDate = ledgerToday(),
): Insights {
    // The selected month and the five months before it.
    val history = (5L downTo 0L)
        .associate { offset -> month.minusMonths(offset) to Cash() }
        .toMutableMap()
    val days = mutableMapOf<LocalDate, Cash>()
    val active = records.filterNot(Record::deleted)
    val paid = buildMap<String?, BigInteger> {
        active.forEach { record ->
            val amount = record.value("amountMinor")?.toBigIntegerOrNull() ?: return@forEach
            if (record.entity == "repayment") merge(record.value("installmentId"), amount, BigInteger::add)
            if (record.entity == "entry") {
                val day = record.ledgerDay() ?: return@forEach
                val rowMonth = YearMonth.from(day)
                // Entries outside the six-month window have no key, so computeIfPresent ignores
                // them.
                history.computeIfPresent(rowMonth) { _, cash -> cash.record(record, amount) }
                if (rowMonth == month) days[day] = (days[day] ?: Cash()).record(record, amount)
            }
        }
    }
    var due = BigInteger.ZERO
    var overdue = BigInteger.ZERO
    var upcoming = BigInteger.ZERO
    active.filter { it.entity == "installment" }.forEach { installment ->
        val dueOn = LocalDate.parse(installment.value("dueOn"))
        val owed = BigInteger(installment.value("amountDueMinor"))
        if (YearMonth.from(dueOn) == month) due += owed
        // Overpayment clamps to zero, so owed 10000 with 12000 paid leaves 0. A balance due
        // exactly today counts as upcoming.
        val remaining = (owed - (paid[installment.id] ?: BigInteger.ZERO)).max(BigInteger.ZERO)
        if (dueOn < today) overdue += remaining else upcoming += remaining
    }
    return Insights(
        history,
        days,
        due,
        overdue,
        upcoming,
    )
}

/** Minor units as yuan with two decimals: "1280" gives "12.80". */
fun yuan(minor: String): String = BigDecimal(BigInteger(minor), 2).toPlainString()

/** The way back for the editor: "12.8" gives "1280"; anything but a positive amount throws. */
fun minorUnits(yuan: String): String {
    val minor = requireNotNull(yuan.trim().toBigDecimalOrNull()) { "请输入金额" }.movePointRight(2)
    require(minor.signum() > 0 && minor.scale() <= 0) { "金额须大于 0，最多两位小数" }
    return minor.toBigIntegerExact().toString()
}
