/*
 * Holds an installment's paid total, unpaid balance and overdue flag.
 */
package cyber.leger

import java.math.BigInteger

data class InstallmentSummary(
    val paid: BigInteger,
    val remaining: BigInteger,
    val overdue: Boolean,
)
