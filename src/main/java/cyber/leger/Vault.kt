/*
 * Stores and loads Ledger objects by string key; loads may return null.
 */
package cyber.leger

interface Vault {
    fun load(key: String): Ledger?
    fun save(key: String, ledger: Ledger)
}
