/*
 * Small form inputs shared by the login panel and the record form: a segmented switch, a
 * single-line text field and the entry time field ("yyyy-MM-dd HH:mm" in ledgerZone).
 */
package cyber.leger

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/** The entry time as the form shows and reads it; formats instants and parses into ledgerZone. */
internal val occurredAtFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ledgerZone)

/** A segmented row of [options]; [selected] -1 marks none. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InsightSwitch(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
        options.forEachIndexed { index, option ->
            SegmentedButton(
                selected = index == selected,
                onClick = { onSelect(index) },
                shape = SegmentedButtonDefaults.itemShape(index, options.size),
            ) { Text(option, softWrap = false) }
        }
    }
}

@Composable
fun Input(value: String, onValueChange: (String) -> Unit, label: String, keyboardType: KeyboardType = KeyboardType.Text) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}

/** The time field with a 现在 button that fills in the current minute. */
@Composable
fun OccurredAtField(value: String, onChange: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(value, onChange, Modifier.weight(1f), label = { Text("时间") }, singleLine = true)
        TextButton({ onChange(occurredAtFormat.format(ZonedDateTime.now(ledgerZone))) }) { Text("现在") }
    }
}
