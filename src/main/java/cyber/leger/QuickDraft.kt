package cyber.leger

/**
 * A quick entry for [account] with its [outcome]; a fresh [id] is generated when none is given.
 */
data class QuickDraft(val account: String, val outcome: QuickOutcome, val id: String = newId())
