/*
 * Enumerates the fixed set of ledger symbols as enum constants.
 */
package cyber.leger

enum class LedgerSymbol { Overview, Transactions, Add, Loans, Person, Sync, Income, Expense, Repayment }
