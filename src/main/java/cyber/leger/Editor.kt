package cyber.leger

import java.time.LocalDate

/**
 * A create/edit operation on [entity]. [id] defaults to the id of [record],
 * or a freshly generated one when there is none.
 */
data class Editor(
    val entity: String,
    val record: Record? = null,
    val parent: Record? = null,
    val id: String = record?.id ?: newId(),
    val quick: QuickOutcome? = null,
    val date: LocalDate? = null,
)
