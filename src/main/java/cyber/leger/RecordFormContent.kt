/*
 * Renders an editable record form whose fields change with editor.entity: entries, loans,
 * installments, and any other entity. Every field value lives in a MutableState supplied by the
 * caller, so each input writes back into caller-owned state and recomposition redraws the form.
 * Invoking an instance builds one vertically scrolling column. Loans choose a product, repayment
 * mode and ratio or count; installments under a minimum-repayment parent can fill the amount from
 * estimateMinimum; other entities get a time, category chips and a note. At the bottom, a non-null
 * error is shown instead of message.
 */
package cyber.leger

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.format.DateTimeParseException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Holds no state of its own: values are read during composition and written by callbacks, so the
 * caller must keep these states remembered across recompositions.
 */
private class RecordFormContent(
    private val editor: Editor,
    private val message: String?,
    private val direction: MutableState<String>,
    private val amount: MutableState<String>,
    private val product: MutableState<String>,
    private val ratio: MutableState<String>,
    private val mode: MutableState<String>,
    private val count: MutableState<String>,
    private val date: MutableState<String>,
    private val estimateBase: MutableState<String>,
    private val estimateExtra: MutableState<String>,
    private val estimated: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val time: MutableState<String>,
    private val category: MutableState<String>,
    private val categories: List<String>,
    private val note: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The hint appears only when editor.quick is non-null.
            editor.quick?.let { Text(it.hint) }
            // Maps "expense" to 0 and "income" to 1; any other value, such as an empty one, gives
            // -1 so neither option shows as selected, while a selection always writes one of the
            // two strings.
            if (editor.entity == "entry") InsightSwitch(
                options = listOf("支出", "收入"),
                selected = if (direction.value == "expense") 0 else if (direction.value == "income") 1 else -1,
                onSelect = { direction.value = if (it == 0) "expense" else "income" },
            )
            // The label reads principal for loans, amount due for installments and plain amount
            // otherwise; the decimal keyboard does not stop other text, and the value stays a
            // string.
            Input(
                value = amount.value,
                onValueChange = { amount.value = it },
                label = when (editor.entity) {
                    "loan" -> "本金（元）"
                    "installment" -> "应还金额（元）"
                    else -> "金额（元）"
                },
                keyboardType = KeyboardType.Decimal,
            )
            if (editor.entity == "loan") {
                Input(
                    value = product.value,
                    onValueChange = { product.value = it },
                    label = "产品名称",
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Tapping a preset overwrites product; the second preset also sets ratio to
                    // "10", but only when ratio is empty, so a typed ratio is kept.
                    listOf("花呗", "微信分付").forEach { option ->
                        SuggestionChip(
                            onClick = {
                                product.value = option
                                if (option == "微信分付" && ratio.value.isEmpty()) ratio.value = "10"
                            },
                            label = { Text(option, softWrap = false) },
                        )
                    }
                }
                // Any mode other than "minimum", including an empty one, shows as index 1. The
                // ratio default is repeated here so that choosing minimum after picking the second
                // preset still fills it.
                InsightSwitch(
                    options = listOf("最低还款", "分期还款"),
                    selected = if (mode.value == "minimum") 0 else 1,
                    onSelect = {
                        mode.value = if (it == 0) "minimum" else "installment"
                        if (mode.value == "minimum" && product.value == "微信分付" && ratio.value.isEmpty()) {
                            ratio.value = "10"
                        }
                    },
                )
                // Ratio and count are alternatives; the hidden field's state keeps whatever value
                // it already had.
                if (mode.value == "minimum") {
                    Input(ratio.value, { ratio.value = it }, "最低还款比例（%）", KeyboardType.Decimal)
                    Text(
                        text = "按平台账单金额记录时，比例可留空。",
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    // count serves as the total number of periods for a loan and as the period
                    // number for an installment below.
                    Input(count.value, { count.value = it }, "总期数", KeyboardType.Number)
                }
            } else if (editor.entity == "installment") {
                Input(count.value, { count.value = it }, "期次", KeyboardType.Number)
                Input(date.value, { date.value = it }, "到期日（YYYY-MM-DD）")
                // parent may be null, and then the block is skipped; it is shown only when the
                // parent's repaymentMode equals "minimum", which also keeps the later parent!!
                // calls from failing.
                if (editor.parent?.value("repaymentMode") == "minimum") {
                    Text("应还金额请按平台本期账单填写，也可估算后核对。")
                    // When the parent product is the second preset, the label asks for principal
                    // used at the end of last month; otherwise it asks for the principal subject
                    // to the ratio.
                    Input(
                        value = estimateBase.value,
                        onValueChange = { estimateBase.value = it },
                        label = if (editor.parent!!.value("product") == "微信分付") "上月末已用本金（元）" else "本期参与比例计算的本金（元）",
                        keyboardType = KeyboardType.Decimal,
                    )
                    Input(
                        value = estimateExtra.value,
                        onValueChange = { estimateExtra.value = it },
                        label = "本期全额计入的利息及其他款项（元）",
                        keyboardType = KeyboardType.Decimal,
                    )
                    // Passes the parent's product and minimumRatio with the two typed values. On
                    // success the result replaces amount and estimated becomes true; an
                    // IllegalArgumentException puts its message into error, and other exceptions
                    // are not caught here.
                    TextButton(onClick = {
                        try {
                            amount.value = estimateMinimum(
                                editor.parent!!.value("product"),
                                estimateBase.value,
                                editor.parent!!.value("minimumRatio"),
                                estimateExtra.value,
                            )
                            estimated.value = true
                        } catch (exception: IllegalArgumentException) {
                            error.value = exception.message
                        }
                    }) { Text("估算最低还款") }
                }
            } else {
                OccurredAtField(time.value) { time.value = it }
                if (editor.entity == "entry") {
                    Input(category.value, { category.value = it }, "分类（可输入自定义名称）")
                    // Income shows three default categories; any other direction, including empty,
                    // shows the six expense defaults.
                    val defaults = if (direction.value == "income") {
                        listOf("工资", "奖金", "其他收入")
                    } else {
                        listOf("餐饮", "交通", "购物", "居住", "医疗", "其他支出")
                    }
                    // categories come after the defaults, and distinct keeps the first occurrence.
                    // For example, a saved category equal to a default appears once, in the
                    // default's position.
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        (defaults + categories).distinct().forEach { option ->
                            SuggestionChip(
                                onClick = { category.value = option },
                                label = { Text(option, softWrap = false) },
                            )
                        }
                    }
                }
                Input(note.value, { note.value = it }, "备注（选填）")
            }
            (error.value ?: message)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

/** The amount field of each entity's values; entries and repayments share amountMinor. */
private val amountField = mapOf("loan" to "principalMinor", "installment" to "amountDueMinor")

/**
 * The editor dialog: fills the form from [editor] (the record's values when editing, the quick
 * payment, the day), and on 保存 builds the entity's values, all strings, and hands them to
 * model.edit, which closes the dialog once saved. Bad input shows in the form and saves nothing.
 */
@Composable
internal fun RecordEditor(
    editor: Editor,
    key: String,
    state: ScreenState,
    model: LedgerModel,
    categories: List<String>,
    close: () -> Unit,
) {
    val amountName = amountField[editor.entity] ?: "amountMinor"
    fun initial(name: String) = editor.record?.value(name).orEmpty()
    @Composable fun remembered(value: () -> String) = remember(editor) { mutableStateOf(value()) }
    val direction = remembered { initial("direction").ifEmpty { editor.quick?.payment?.direction ?: "expense" } }
    val amount = remembered {
        initial(amountName).ifEmpty { editor.quick?.payment?.amountMinor?.toString().orEmpty() }.let { if (it.isEmpty()) it else yuan(it) }
    }
    val product = remembered { initial("product") }
    val ratio = remembered { initial("minimumRatio") }
    val mode = remembered { initial("repaymentMode").ifEmpty { "installment" } }
    val count = remembered { initial(if (editor.entity == "loan") "installmentCount" else "number") }
    val date = remembered { initial("dueOn") }
    val estimateBase = remembered { "" }
    val estimateExtra = remembered { "" }
    val estimated = remember(editor) { mutableStateOf(false) }
    val error = remember(editor) { mutableStateOf<String?>(null) }
    val time = remembered {
        val at = runCatching { Instant.parse(initial("occurredAt")).atZone(ledgerZone) }.getOrNull()
        occurredAtFormat.format(at ?: editor.date?.atTime(LocalTime.now(ledgerZone))?.atZone(ledgerZone) ?: ZonedDateTime.now(ledgerZone))
    }
    val category = remembered { initial("category") }
    val note = remembered { initial("note") }
    val name = mapOf("entry" to "流水", "loan" to "贷款", "installment" to "分期", "repayment" to "还款")[editor.entity].orEmpty()
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            TextButton(enabled = !state.busy, onClick = {
                error.value = null
                val values = try {
                    val minor = minorUnits(amount.value)
                    val occurredAt = { ZonedDateTime.parse(time.value.trim(), occurredAtFormat).toInstant().toString() }
                    buildJsonObject {
                        when (editor.entity) {
                            "entry" -> {
                                put("direction", direction.value)
                                put("amountMinor", minor)
                                put("occurredAt", occurredAt())
                                put("category", category.value.trim())
                                put("note", note.value.trim())
                            }
                            "loan" -> {
                                require(product.value.isNotBlank()) { "请填写产品名称。" }
                                put("product", product.value.trim())
                                put("principalMinor", minor)
                                put("repaymentMode", mode.value)
                                if (mode.value == "installment") put("installmentCount", count.value.trim().toInt().toString())
                                else if (ratio.value.isNotBlank()) put("minimumRatio", ratio.value.trim())
                            }
                            "installment" -> {
                                put("loanId", editor.parent?.id ?: initial("loanId"))
                                put("number", count.value.trim().toInt().toString())
                                put("dueOn", LocalDate.parse(date.value.trim()).toString())
                                put("amountDueMinor", minor)
                            }
                            else -> {
                                put("installmentId", editor.parent?.id ?: initial("installmentId"))
                                put("amountMinor", minor)
                                put("occurredAt", occurredAt())
                                put("note", note.value.trim())
                            }
                        }
                    }
                } catch (_: NumberFormatException) {
                    error.value = "请填写有效的期数。"
                    null
                } catch (exception: IllegalArgumentException) {
                    error.value = exception.message
                    null
                } catch (_: DateTimeParseException) {
                    error.value = "请按格式填写日期和时间。"
                    null
                }
                if (values != null) model.edit(key, editor.entity, editor.id, editor.record, values) { close() }
            }) { Text("保存") }
        },
        dismissButton = { TextButton(close) { Text("取消") } },
        title = { Text(if (editor.record == null && editor.entity == "entry") "记一笔" else (if (editor.record == null) "新增" else "编辑") + name) },
        text = {
            RecordFormContent(
                editor, state.message, direction, amount, product, ratio, mode, count, date, estimateBase,
                estimateExtra, estimated, error, time, category, categories, note,
            )()
        },
    )
}
