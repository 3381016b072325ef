/*
 * Groups insight data: Cash per month and per day, plus due, overdue and upcoming amounts.
 */
package cyber.leger

import java.math.BigInteger
import java.time.LocalDate
import java.time.YearMonth

data class Insights(
    val history: Map<YearMonth, Cash>,
    val days: Map<LocalDate, Cash>,
    val due: BigInteger,
    val overdue: BigInteger,
    val upcoming: BigInteger,
)
