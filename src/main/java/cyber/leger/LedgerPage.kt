/*
 * Enumerates the fixed set of ledger pages as enum constants.
 */
package cyber.leger

enum class LedgerPage { Overview, Transactions, Loans, Profile, Sync, LinkedRepayment }
