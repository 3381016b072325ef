/*
 * Draws a month switcher row: a back arrow, the shown year and month as text, then a forward
 * arrow. The class holds only the month to show and a callback, and calling it as a function
 * composes the row. Each arrow passes the neighbouring month to onMonth and changes nothing
 * itself, so the caller must pass that month back in for the label to move.
 */
package cyber.leger

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import java.time.YearMonth

internal class InsightMonthNavigation(
    private val onMonth: (YearMonth) -> Unit,
    private val month: YearMonth,
) {
    @Composable
    operator fun invoke() {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            IconButton(
                onClick = { onMonth(month.minusMonths(1)) },
                modifier = Modifier.semantics(mergeDescendants = false) {
                    contentDescription = "上月"
                },
            ) {
                // The icon has no description of its own because the button's semantics already
                // carry the label.
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null)
            }
            Text(
                text = "${month.year}年${month.monthValue}月",
                style = MaterialTheme.typography.labelMedium,
            )
            IconButton(
                onClick = { onMonth(month.plusMonths(1)) },
                modifier = Modifier.semantics(mergeDescendants = false) {
                    contentDescription = "下月"
                },
            ) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
            }
        }
    }
}
