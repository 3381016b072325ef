/*
 * Reusable Compose pieces for the ledger screens: line icons drawn on a 24-unit grid, a bottom bar
 * of four tabs around a central add button, day headers, transaction cards and an empty-state
 * panel. LedgerNavigation builds its tabs from LedgerTab, and every glyph comes from LedgerIcon.
 * TransactionRow sorts a Record into repayment, income or expense from its kind and direction
 * values, then takes its icon, colors, title and amount sign from that result. Clickable rows show
 * a time-only stamp and non-clickable rows a full date-time, both in ledgerZone. Nothing is kept
 * between calls: all output comes from parameters, the theme and ledgerToday.
 */
package cyber.leger

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Short stamp for clickable rows, for example 14:05. The attached zone lets the formatter print a
 * point in time, which has no hour field of its own, by converting it into ledgerZone first.
 */
private val transactionTime =
    DateTimeFormatter.ofPattern("HH:mm").withZone(ledgerZone)
/**
 * Full stamp for non-clickable rows. It uses the same zone so the two forms always agree on the
 * hour.
 */
private val transactionDateTime =
    DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss").withZone(ledgerZone)

// 以 24 单位网格绘制的线条图标，按画布大小缩放。
@Composable
fun LedgerIcon(
    symbol: LedgerSymbol,
    color: Color,
    modifier: Modifier = Modifier.size(22.dp),
) {
    Canvas(modifier = modifier) {
        // One grid step in pixels. minDimension keeps the glyph square and inside a non-square
        // canvas. For example, a 44 px canvas gives a unit of about 1.83 px and a stroke of about
        // 3.2 px.
        val unit = size.minDimension / 24f
        val stroke = Stroke(
            width = unit * 1.75f,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )
        // Converts grid coordinates to pixels, so every glyph below is written in 0–24 grid units.
        fun point(x: Int, y: Int) = Offset(x * unit, y * unit)
        // Draws an open polyline: the first pair moves the pen and each later pair draws a
        // segment. With a single pair, nothing visible is drawn.
        fun line(vararg coordinates: Pair<Int, Int>) {
            val path = Path()
            coordinates.forEachIndexed { index, (x, y) ->
                if (index == 0) path.moveTo(x * unit, y * unit)
                else path.lineTo(x * unit, y * unit)
            }
            drawPath(path, color, style = stroke)
        }

        // Outlined rounded rectangle whose position, size and 2-unit corner radius are all in grid
        // units.
        fun box(x: Int, y: Int, w: Int, h: Int) = drawRoundRect(
            color = color,
            topLeft = point(x, y),
            size = Size(w * unit, h * unit),
            cornerRadius = CornerRadius(2f * unit),
            style = stroke,
        )
        when (symbol) {
            // Four 7×7 squares with 3-unit margins and a 4-unit gap, spanning 3–10 and 14–21 on
            // each axis.
            LedgerSymbol.Overview -> {
                box(3, 3, 7, 7); box(14, 3, 7, 7)
                box(3, 14, 7, 7); box(14, 14, 7, 7)
            }
            // Page outline with three text lines; the last line is shorter, ending at 13 instead
            // of 15.
            LedgerSymbol.Transactions -> {
                box(5, 3, 14, 18)
                line(9 to 8, 15 to 8)
                line(9 to 12, 15 to 12)
                line(9 to 16, 13 to 16)
            }
            LedgerSymbol.Add -> {
                line(5 to 12, 19 to 12)
                line(12 to 5, 12 to 19)
            }
            // Card outline with a full-width stripe at y = 10 and a short mark below it.
            LedgerSymbol.Loans -> {
                box(3, 5, 18, 14)
                line(3 to 10, 21 to 10)
                line(7 to 15, 11 to 15)
            }
            // Head circle centred at (12,8). Compose measures angles clockwise from three o'clock
            // with y pointing down, so 190°→350° traces the top of the 14×10 oval as shoulders.
            LedgerSymbol.Person -> {
                drawCircle(color, radius = unit * 3.25f, center = point(12, 8), style = stroke)
                drawArc(
                    color,
                    startAngle = 190f,
                    sweepAngle = 160f,
                    useCenter = false,
                    topLeft = point(5, 14),
                    size = Size(14f * unit, 10f * unit),
                    style = stroke,
                )
            }
            // Sync and Expense share this glyph. Two 145° arcs of a radius-8 circle centred at
            // (12,12) leave gaps near the left and right, and each gap is capped with an arrowhead
            // polyline.
            LedgerSymbol.Sync, LedgerSymbol.Expense -> {
                drawArc(
                    color,
                    startAngle = 200f,
                    sweepAngle = 145f,
                    useCenter = false,
                    topLeft = point(4, 4),
                    size = Size(16f * unit, 16f * unit),
                    style = stroke,
                )
                drawArc(
                    color,
                    startAngle = 20f,
                    sweepAngle = 145f,
                    useCenter = false,
                    topLeft = point(4, 4),
                    size = Size(16f * unit, 16f * unit),
                    style = stroke,
                )
                line(20 to 5, 20 to 10, 15 to 10)
                line(4 to 19, 4 to 14, 9 to 14)
            }
            // Arrow pointing down-right with its head at (18,18). Income below is the same arrow
            // pointing up-right with its head at (18,6).
            LedgerSymbol.Repayment -> {
                line(6 to 6, 18 to 18)
                line(10 to 18, 18 to 18, 18 to 10)
            }
            LedgerSymbol.Income -> {
                line(6 to 18, 18 to 6)
                line(10 to 6, 18 to 6, 18 to 14)
            }
        }
    }
}

/**
 * Five slots weighted 1, 1, 1.2, 1, 1, so the add button gets 1.2/5.2 ≈ 23% of the width and each
 * tab ≈ 19%. Only the add button depends on ready; tabs stay selectable. Selecting a tab just
 * calls select, so the caller must pass the new tab back in.
 */
@Composable
fun LedgerNavigation(
    tab: LedgerPage,
    ready: Boolean,
    onAdd: () -> Unit,
    select: (LedgerPage) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 6.dp),
        shape = RoundedCornerShape(24.dp),
        color = colors.surface,
    ) {
        Row(
            modifier = Modifier
                .selectableGroup()
                .padding(horizontal = 4.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LedgerTab(
                "概览", LedgerSymbol.Overview, tab == LedgerPage.Overview,
                modifier = Modifier.weight(1f),
            ) { select(LedgerPage.Overview) }
            LedgerTab(
                "流水", LedgerSymbol.Transactions, tab == LedgerPage.Transactions,
                modifier = Modifier.weight(1f),
            ) { select(LedgerPage.Transactions) }
            Column(
                modifier = Modifier.weight(1.2f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The 56 dp minimums keep the button a fixed touch target even with its small icon
                // and padding.
                Button(
                    onClick = onAdd,
                    modifier = Modifier
                        .widthIn(min = 56.dp)
                        .heightIn(min = 56.dp),
                    enabled = ready,
                    shape = RoundedCornerShape(17.dp),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                ) {
                    // Inside a Button, LocalContentColor is the button's own content color, so the
                    // icon dims along with it when ready is false.
                    LedgerIcon(LedgerSymbol.Add, LocalContentColor.current)
                }
            }
            LedgerTab(
                "贷款", LedgerSymbol.Loans, tab == LedgerPage.Loans,
                modifier = Modifier.weight(1f),
            ) { select(LedgerPage.Loans) }
            LedgerTab(
                "我的", LedgerSymbol.Person, tab == LedgerPage.Profile,
                modifier = Modifier.weight(1f),
            ) { select(LedgerPage.Profile) }
        }
    }
}

/**
 * One icon-and-label tab. The same tint colors both the icon and the text. clip comes before
 * selectable so the ripple and touch area follow the 18 dp rounded shape; reversing them would let
 * the ripple draw square corners.
 */
@Composable
private fun LedgerTab(
    label: String,
    icon: LedgerSymbol,
    selected: Boolean,
    modifier: Modifier,
    click: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val tint = if (selected) colors.onPrimaryContainer else colors.onSurfaceVariant
    Column(
        modifier = modifier
            .heightIn(min = 58.dp)
            .clip(RoundedCornerShape(18.dp))
            .selectable(
                selected = selected,
                role = Role.Tab,
                onClick = click,
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The pill behind the icon is filled only when selected; otherwise it is transparent but
        // still takes up its 42×27 box, so tabs don't shift in size.
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = if (selected) colors.primaryContainer else Color.Transparent,
        ) {
            Box(
                modifier = Modifier
                    .width(42.dp)
                    .height(27.dp),
                contentAlignment = Alignment.Center,
            ) {
                LedgerIcon(icon, tint, Modifier.size(19.dp))
            }
        }
        Text(
            label,
            color = tint,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        )
    }
}

/**
 * Header for one day of transactions. Today and yesterday are found by equality against
 * ledgerToday and shown without a year; any other date shows year, month and day. A null date
 * shows the unknown-date label, and count is printed as-is, including zero.
 */
@Composable
fun TransactionDay(date: LocalDate?, count: Int) {
    val today = ledgerToday()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 2.dp, top = 6.dp, end = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val label = when {
            date == null -> "日期未知"
            date == today -> "今天 · ${date.monthValue}月${date.dayOfMonth}日"
            date == today.minusDays(1) -> "昨天 · ${date.monthValue}月${date.dayOfMonth}日"
            else -> "${date.year}年${date.monthValue}月${date.dayOfMonth}日"
        }
        Text(label, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        Text(
            "$count 笔",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * A repayment wins over direction, so a repayment marked income still shows the expense-style
 * minus sign. When open is null the card is not clickable, shows the full date-time and lets the
 * title wrap.
 */
@Composable
fun TransactionRow(row: Record, status: Pending?, open: (() -> Unit)? = null) {
    val colors = MaterialTheme.colorScheme
    val repayment = row.value("kind") == "repayment"
    val income = row.value("direction") == "income" && !repayment
    val (icon, label, tint) = when {
        repayment -> Triple(LedgerSymbol.Repayment, "还款支出", colors.tertiaryContainer)
        income -> Triple(LedgerSymbol.Income, "收入", colors.primaryContainer)
        else -> Triple(LedgerSymbol.Expense, "支出", colors.secondaryContainer)
    }
    val accent = when {
        repayment -> colors.onTertiaryContainer
        income -> colors.onPrimaryContainer
        else -> colors.onSecondaryContainer
    }
    // A blank note becomes null. The title then falls back to the type label; when a note is
    // present, the label moves into the secondary line instead.
    val note = row.value("note").takeIf { it.isNotBlank() }
    val timeFormatter = if (open != null) transactionTime else transactionDateTime
    // Uses the formatted instant when transactionInstant returns one; otherwise the raw occurredAt
    // value is shown. If that is blank too, the time is dropped from the secondary line.
    val time = row.transactionInstant()
        ?.let(timeFormatter::format)
        ?: row.value("occurredAt")
    // Example: an expense with note "lunch", an empty category and a 12:30 instant gives the title
    // "lunch" and the secondary line "支出 · 未分类 · 12:30". Repayments with no category leave the
    // category out entirely.
    val secondary = listOfNotNull(
        note?.let { label },
        row.value("category")
            .ifEmpty { if (repayment) "" else "未分类" }
            .takeIf { it.isNotEmpty() },
        time.takeIf { it.isNotBlank() },
    ).joinToString(" · ")
    val content: @Composable () -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                modifier = Modifier.size(40.dp),
                shape = RoundedCornerShape(13.dp),
                color = tint,
                contentColor = accent,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    LedgerIcon(icon, accent)
                }
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    note ?: label,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (open != null) 1 else Int.MAX_VALUE,
                )
                Text(secondary, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // The minus is the typographic sign U+2212, not a hyphen, so it matches the width of
            // the plus.
            Text(
                (if (income) "+" else "−") + yuan(row.value("amountMinor")),
                color = accent,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
            )
        }
        if (status != null) {
            Text(
                when {
                    // Conflict is checked before rejected, so an item that has both shows the
                    // conflict message.
                    status.conflict != null -> "有冲突 · 在「待处理」比较版本"
                    status.rejected != null -> "未保存 · 在「待处理」查看原因"
                    else -> "待同步"
                },
                modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 10.dp),
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
    val shape = RoundedCornerShape(19.dp)
    val cardColors = CardDefaults.cardColors(containerColor = colors.surface)
    // Two Card calls are needed because only the onClick overload is clickable; the plain one
    // carries no click semantics or ripple.
    if (open == null) Card(
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        colors = cardColors,
    ) { content() }
    else Card(
        onClick = open,
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        colors = cardColors,
    ) { content() }
}

/**
 * Full-width panel that shows a single muted message when a list has nothing to display.
 */
@Composable
fun LedgerEmpty(title: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Text(
            title,
            modifier = Modifier.padding(24.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
