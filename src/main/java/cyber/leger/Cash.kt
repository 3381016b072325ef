/*
 * Keeps immutable income, expense and repayment totals, and record returns an updated copy for
 * each record.
 */
package cyber.leger

import java.math.BigInteger

data class Cash(val income: BigInteger = BigInteger.ZERO, val expense: BigInteger = BigInteger.ZERO, val repaid: BigInteger = BigInteger.ZERO) {
    val balance: BigInteger get() = income - expense - repaid

    fun record(row: Record, amount: BigInteger): Cash =
        when {
            // Kind "repayment" is checked first, so it wins over direction, and any direction
            // other than "income" counts as expense.
            row.value("kind") == "repayment" -> copy(repaid = repaid + amount)
            row.value("direction") == "income" -> copy(income = income + amount)
            else -> copy(expense = expense + amount)
        }
}
