/*
 * Builds the scrollable body of the ledger screen and picks its list items from the current page.
 * BookContent gathers the screen's data, shared state and callbacks into fields, so Render and
 * RecordCards use them without passing them along. Render fills the caller's column with a
 * LazyColumn whose items depend on the page. On the Loans page it steps from all loans to one
 * loan, then to one installment, depending on which of loan and installment are set. Edit and
 * delete actions only write to the editor and deleting states.
 */
package cyber.leger

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.math.BigInteger
import java.time.LocalDate
import java.time.YearMonth

/**
 * Every MutableState field belongs to the caller, so writes made here, such as to tab, loanId or
 * editor, change navigation and dialog state outside this class.
 */
private class BookContent(
  val scope: ColumnScope,
  val pending: Map<String, Pending>,
  val ready: Boolean,
  val onlineActions: Boolean,
  val screen: LedgerPage,
  val tab: MutableState<LedgerPage>,
  val day: MutableState<LocalDate?>,
  val profilePage: MutableState<String>,
  val linkedId: MutableState<String>,
  val installmentId: MutableState<String>,
  val loanId: MutableState<String>,
  val projection: Map<String, Record>,
  val report: Insights,
  val month: MutableState<YearMonth>,
  val transactionGroups: Map<LocalDate, List<Record>>,
  val ledger: Ledger,
  val linkedPending: Map<String, Pending>,
  val loan: Record?,
  val active: List<Record>,
  val installment: Record?,
  val state: ScreenState,
  val login: () -> Unit,
  val model: LedgerModel,
  val replace: () -> Unit,
  val overlayEnabled: Boolean,
  val toggleOverlay: () -> Unit,
  val appearance: @Composable () -> Unit,
  val editor: MutableState<Editor?>,
  val deleting: MutableState<Record?>,
  val inspecting: MutableState<Record?>,
  val resolving: MutableState<String?>,
  val discardKey: MutableState<String?>,
  val signOut: MutableState<Boolean>
) {
  @Composable
  fun Render() {
    // Modifier.weight exists only in ColumnScope, hence with(scope). Weight 1f lets the list take
    // whatever height the column has left.
    LazyColumn(
      modifier = with(scope) { Modifier.weight(1f) }.fillMaxWidth(),
      verticalArrangement = Arrangement.spacedBy(12.dp),
      contentPadding = PaddingValues(top = 4.dp, bottom = 12.dp)
    ) {
      // The back-style header appears only in a drill-down view: a linked repayment, an Overview
      // day selection or a Profile subpage with a non-empty name.
      if (screen == LedgerPage.LinkedRepayment || (tab.value == LedgerPage.Overview && day.value != null) || (tab.value == LedgerPage.Profile && profilePage.value.isNotEmpty())) item { BookHeader(linkedId, tab, day, installmentId, loanId, profilePage) }
      when (screen) {
        LedgerPage.LinkedRepayment -> {
          // Projection keys are "repayment/" plus the linked id. A record marked deleted counts as
          // absent, so NoRepayment is shown instead.
          val repayment = projection["repayment/${linkedId.value}"]?.takeIf { !it.deleted }
          item { RepaymentTitle() }
          if (repayment == null) item { NoRepayment() } else RecordCards(listOf(repayment))
        }
        LedgerPage.Overview -> {
          // getValue throws when the month is missing, so the selected month must always be a key
          // of report.history.
          val summary = report.history.getValue(month.value)
          item { OverviewSummary(summary, report, month) }
          item { OverviewChart(report) }
          item { OverviewDetails(summary, report) }
          item { OverviewFooter(report, day, month) }
        }
        LedgerPage.Transactions -> {
          item { TransactionsHeader(tab, day) }
          // With no groups, forEach below adds nothing, so the empty state is the only item after
          // the header.
          if (transactionGroups.isEmpty()) item { EmptyTransactions(ledger, tab) }
          transactionGroups.forEach { (date, records) ->
            item(key = "day/$date") { DayHeader(date, records) }
            // Lazy keys must be unique across the whole list, so record keys must differ from
            // every "day/<date>" header key and from one another across days.
            items(records, key = { it.key }) { RecordRow(it, pending, linkedPending, inspecting) }
          }
        }
        LedgerPage.Loans -> {
          // Null loan means the list of all loans. A loan with no installment shows that loan.
          // Both set shows one installment.
          if (loan == null) {
            item { LoansHeader(onlineActions, editor) }
            val loans = active.filter { it.entity == "loan" }
            if (loans.isEmpty()) item { NoLoans() }
            RecordCards(loans) { current -> LoanActions(current, loanId, installmentId) }
          } else if (installment == null) {
            item { LoanDetail(loanId, loan, onlineActions, editor) }
            // Installments belong to the loan when their "loanId" value equals loan.id. They are
            // sorted by key in ascending order.
            val installments = active.filter { current -> current.entity == "installment" && current.value("loanId") == loan.id }.sortedBy { it.key }
            RecordCards(installments) { current -> InstallmentActions(current, active, installmentId) }
          } else {
            item { InstallmentDetail(installmentId, installment, onlineActions, editor) }
            // Repayments are matched by "installmentId" and sorted by key in descending order, the
            // reverse of the installment list.
            val repayments = active.filter { current -> current.entity == "repayment" && current.value("installmentId") == installment.id }.sortedByDescending { it.key }
            RecordCards(repayments)
          }
        }
        LedgerPage.Sync -> {
          // A sync message, when present, comes before the status item.
          state.syncMessage?.let { item { SyncMessage(it) } }
          item { SyncStatus() }
          if (pending.isEmpty()) item { NothingPending() }
          val operations = pending.values.sortedByDescending { it.operation.key }
          // Each operation's key is its lazy key, so pending operations must have distinct keys.
          items(operations, key = { it.operation.key }) { current -> PendingRow(current, projection, ready, onlineActions, pending, resolving, editor, discardKey) }
        }
        // The whole Profile page is one item.
        LedgerPage.Profile -> item { ProfileContent(ledger, login, ready, model, onlineActions, replace, overlayEnabled, toggleOverlay, appearance, profilePage, signOut) }
      }
    }
  }

  // Record cards that open the editor on edit and ask for confirmation on delete.
  fun LazyListScope.RecordCards(
    records: List<Record>,
    extra: @Composable (Record) -> Unit = {}
  ) = recordItems(records, pending, ready, onlineActions, { editor.value = Editor(it.entity, it) }, { deleting.value = it }, extra)

  @Composable
  fun BookHeader(linkedId: MutableState<String>, tab: MutableState<LedgerPage>, day: MutableState<LocalDate?>, installmentId: MutableState<String>, loanId: MutableState<String>, profilePage: MutableState<String>) =
    // Steps back one level: the innermost drill-down is cleared first.
    TextButton({
      when {
        linkedId.value.isNotEmpty() -> linkedId.value = ""
        day.value != null -> day.value = null
        installmentId.value.isNotEmpty() -> installmentId.value = ""
        loanId.value.isNotEmpty() -> loanId.value = ""
        else -> profilePage.value = ""
      }
    }) { Text("‹ 返回") }

  @Composable
  fun RepaymentTitle() = Text("关联还款", style = MaterialTheme.typography.titleLarge)

  @Composable
  fun NoRepayment() = LedgerEmpty("还款记录不存在或已删除")

  @Composable
  fun OverviewSummary(summary: Cash, report: Insights, month: MutableState<YearMonth>) = Column {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text("本月结余", Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
      InsightMonthNavigation(onMonth = { month.value = it }, month.value)()
    }
    Text(insightMoney(summary.balance), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
  }

  /** Income and expense bars of the six months in report.history, oldest first, on one scale. */
  @Composable
  fun OverviewChart(report: Insights) = Panel {
    val colors = MaterialTheme.colorScheme
    Text("近六个月 · 收入 / 支出", style = MaterialTheme.typography.titleSmall)
    val top = report.history.values.maxOf { it.income.max(it.expense) }.max(BigInteger.ONE).toFloat()
    Canvas(Modifier.fillMaxWidth().height(120.dp)) {
      val slot = size.width / report.history.size
      report.history.values.forEachIndexed { index, cash ->
        listOf(cash.income to colors.primary, cash.expense to colors.error).forEachIndexed { side, (amount, color) ->
          val height = size.height * amount.toFloat() / top
          drawRect(color, Offset(slot * index + slot / 4 * (side + 1), size.height - height), Size(slot / 5, height))
        }
      }
    }
    Row { report.history.keys.forEach { Text("${it.monthValue}月", Modifier.weight(1f), textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall) } }
  }

  @Composable
  fun OverviewDetails(summary: Cash, report: Insights) = Panel {
    listOf("收入" to summary.income, "支出" to summary.expense, "还款" to summary.repaid, "本月应还" to report.due, "已逾期" to report.overdue, "待还" to report.upcoming).forEach { (label, amount) ->
      Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) { Text(label); Text(insightMoney(amount)) }
    }
  }

  /** The month's days with entries, newest first; tapping one shows that day's transactions. */
  @Composable
  fun OverviewFooter(report: Insights, day: MutableState<LocalDate?>, month: MutableState<YearMonth>) = Panel {
    Text("${month.value.monthValue}月每日", style = MaterialTheme.typography.titleSmall)
    if (report.days.isEmpty()) Text("本月还没有流水", color = MaterialTheme.colorScheme.onSurfaceVariant)
    report.days.toSortedMap(reverseOrder()).forEach { (date, cash) ->
      Row(Modifier.fillMaxWidth().clickable { day.value = date; tab.value = LedgerPage.Transactions }.padding(vertical = 6.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text("${date.monthValue}月${date.dayOfMonth}日")
        Text("收入 ${insightMoney(cash.income)} · 支出 ${insightMoney(cash.expense + cash.repaid)}")
      }
    }
  }

  @Composable
  fun TransactionsHeader(tab: MutableState<LedgerPage>, day: MutableState<LocalDate?>) = Row(verticalAlignment = Alignment.CenterVertically) {
    Text("流水", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
    if (day.value != null) TextButton({ day.value = null; tab.value = LedgerPage.Overview }) { Text("返回概览") }
  }

  @Composable
  fun EmptyTransactions(ledger: Ledger, tab: MutableState<LedgerPage>) = LedgerEmpty("还没有流水，点下方 + 记一笔")

  @Composable
  fun DayHeader(date: LocalDate, records: List<Record>) = TransactionDay(date, records.size)

  @Composable
  fun RecordRow(record: Record, pending: Map<String, Pending>, linkedPending: Map<String, Pending>, inspecting: MutableState<Record?>) =
    TransactionRow(record, pending[record.key] ?: linkedPending[record.key]) { inspecting.value = record }

  @Composable
  fun LoansHeader(onlineActions: Boolean, editor: MutableState<Editor?>) = Row(verticalAlignment = Alignment.CenterVertically) {
    Text("贷款", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
    TextButton({ editor.value = Editor("loan") }, enabled = onlineActions) { Text("新增贷款") }
  }

  @Composable
  fun NoLoans() = LedgerEmpty("还没有贷款")

  @Composable
  fun LoanActions(loan: Record, loanId: MutableState<String>, installmentId: MutableState<String>) =
    TextButton({ loanId.value = loan.id; installmentId.value = "" }) { Text("查看分期") }

  @Composable
  fun LoanDetail(loanId: MutableState<String>, loan: Record, onlineActions: Boolean, editor: MutableState<Editor?>) = Column {
    TextButton({ loanId.value = "" }) { Text("‹ 全部贷款") }
    Text(loan.value("product"), style = MaterialTheme.typography.titleLarge)
    Text("本金 ${yuan(loan.value("principalMinor"))} · " + if (loan.value("repaymentMode") == "minimum") "最低还款" else "分期 ${loan.value("installmentCount")} 期")
    TextButton({ editor.value = Editor("installment", parent = loan) }, enabled = onlineActions) { Text("新增分期") }
  }

  @Composable
  fun InstallmentActions(installment: Record, active: List<Record>, installmentId: MutableState<String>) = Row(verticalAlignment = Alignment.CenterVertically) {
    val summary = summarize(installment, active)
    Text("已还 ${insightMoney(summary.paid)} · 待还 ${insightMoney(summary.remaining)}" + if (summary.overdue) " · 逾期" else "", style = MaterialTheme.typography.bodySmall)
    TextButton({ installmentId.value = installment.id }) { Text("查看") }
  }

  @Composable
  fun InstallmentDetail(installmentId: MutableState<String>, installment: Record, onlineActions: Boolean, editor: MutableState<Editor?>) = Column {
    TextButton({ installmentId.value = "" }) { Text("‹ 返回贷款") }
    Text("第 ${installment.value("number")} 期", style = MaterialTheme.typography.titleLarge)
    Text("到期 ${installment.value("dueOn")} · 应还 ${yuan(installment.value("amountDueMinor"))}")
    TextButton({ editor.value = Editor("repayment", parent = installment) }, enabled = onlineActions) { Text("新增还款") }
  }

  @Composable
  fun SyncMessage(message: String) = Text(message, color = MaterialTheme.colorScheme.error)

  @Composable
  fun SyncStatus() = Row(verticalAlignment = Alignment.CenterVertically) {
    Text("待同步 ${ledger.queue.size} 项", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
    TextButton(model::sync, enabled = onlineActions) { Text("⟳ 同步") }
  }

  @Composable
  fun NothingPending() = LedgerEmpty("没有待处理的更改")

  /**
   * One queued change: its record as projected, and what can be done about it. A conflict opens
   * the resolver; a rejection shows the server's reason and can be edited or discarded.
   */
  @Composable
  fun PendingRow(current: Pending, projection: Map<String, Record>, ready: Boolean, onlineActions: Boolean, pending: Map<String, Pending>, resolving: MutableState<String?>, editor: MutableState<Editor?>, discardKey: MutableState<String?>) = Panel {
    val key = current.operation.key
    val record = projection[key]
    RecordCard(record)
    Row(verticalAlignment = Alignment.CenterVertically) {
      val rejected = current.rejected
      Text(if (current.conflict != null) "有冲突" else rejected?.let(::errorLabel) ?: "待同步", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
      if (current.conflict != null) TextButton({ resolving.value = key }, enabled = ready) { Text("处理冲突") }
      else if (rejected != null) {
        if (record?.deleted == false) TextButton({ editor.value = Editor(record.entity, record) }, enabled = if (record.entity == "entry") ready else onlineActions) { Text("修改") }
        TextButton({ discardKey.value = key }, enabled = ready) { Text("放弃") }
      }
    }
  }
}

/** A plain surface card, the frame of the overview panels and the loan and installment cards. */
@Composable
private fun Panel(content: @Composable ColumnScope.() -> Unit) = Card(
  Modifier.fillMaxWidth(),
  shape = RoundedCornerShape(19.dp),
  colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
) { Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content) }

/** Entries and repayments as transaction rows; loans and installments as plain cards. */
@Composable
private fun RecordCard(record: Record?, status: Pending? = null) = when {
  record == null || record.deleted -> Text("已删除")
  record.entity == "entry" || record.entity == "repayment" -> TransactionRow(record, status)
  else -> Panel {
    val loan = record.entity == "loan"
    Text(if (loan) record.value("product") else "第 ${record.value("number")} 期", fontWeight = FontWeight.SemiBold)
    Text(if (loan) "本金 ${yuan(record.value("principalMinor"))}" else "到期 ${record.value("dueOn")} · 应还 ${yuan(record.value("amountDueMinor"))}", style = MaterialTheme.typography.bodySmall)
  }
}

/**
 * One card per record with 编辑 and 删除 below it, then [extra]. Entries can be changed offline
 * (ready); other entities need the server (onlineActions).
 */
private fun LazyListScope.recordItems(
  records: List<Record>,
  pending: Map<String, Pending>,
  ready: Boolean,
  onlineActions: Boolean,
  onEdit: (Record) -> Unit,
  onDelete: (Record) -> Unit,
  extra: @Composable (Record) -> Unit
) = items(records, key = { it.key }) { record ->
  val enabled = if (record.entity == "entry") ready else onlineActions
  Column {
    RecordCard(record, pending[record.key])
    Row(verticalAlignment = Alignment.CenterVertically) {
      TextButton({ onEdit(record) }, enabled = enabled) { Text("编辑") }
      TextButton({ onDelete(record) }, enabled = enabled) { Text("删除") }
      extra(record)
    }
  }
}

/** The 我的 page: the account, its actions and, on the "quick" sub page, QuickSettings. */
@Composable
private fun ProfileContent(
  ledger: Ledger,
  login: () -> Unit,
  ready: Boolean,
  model: LedgerModel,
  onlineActions: Boolean,
  replace: () -> Unit,
  overlayEnabled: Boolean,
  toggleOverlay: () -> Unit,
  appearance: @Composable () -> Unit,
  profilePage: MutableState<String>,
  signOut: MutableState<Boolean>
) = Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
  if (profilePage.value == "quick") return@Column QuickSettings(ledger.token, overlayEnabled, toggleOverlay)
  Text("我的", style = MaterialTheme.typography.titleLarge)
  Panel {
    Text(ledger.email ?: "未设置邮箱", style = MaterialTheme.typography.titleMedium)
    // Without a token only the sign-in brings the session back.
    if (ledger.token == null) TextButton(login, enabled = ready) { Text("重新登录") }
    TextButton({ profilePage.value = "sync" }) { Text("待处理 (${ledger.queue.size})") }
    TextButton({ model.binding() }, enabled = onlineActions) { Text("绑定微信") }
    TextButton(replace, enabled = onlineActions) { Text("换绑微信") }
    TextButton({ profilePage.value = "quick" }) { Text("一键识图") }
  }
  appearance()
  TextButton({ signOut.value = true }, enabled = ready) { Text("退出登录") }
}

/**
 * The signed-in ledger. Owns the navigation and dialog state, derives the views of the ledger
 * (its projection, the head of the queue per record, the month's insights), renders BookContent
 * and the bottom navigation, and hosts the editor and the confirmation dialogs.
 */
@Composable
internal fun ColumnScope.Book(
  key: String,
  state: ScreenState,
  model: LedgerModel,
  onLogin: () -> Unit,
  onLoginThisAccount: () -> Unit,
  quickDraft: QuickDraft?,
  overlayEnabled: Boolean,
  toggleOverlay: () -> Unit,
  profileContent: @Composable () -> Unit
) {
  val tab = remember { mutableStateOf(LedgerPage.Overview) }
  val day = remember { mutableStateOf<LocalDate?>(null) }
  val month = remember { mutableStateOf(YearMonth.now(ledgerZone)) }
  val profilePage = remember { mutableStateOf("") }
  val linkedId = remember { mutableStateOf("") }
  val loanId = remember { mutableStateOf("") }
  val installmentId = remember { mutableStateOf("") }
  val editor = remember { mutableStateOf<Editor?>(null) }
  val deleting = remember { mutableStateOf<Record?>(null) }
  val inspecting = remember { mutableStateOf<Record?>(null) }
  val resolving = remember { mutableStateOf<String?>(null) }
  val discardKey = remember { mutableStateOf<String?>(null) }
  val signOut = remember { mutableStateOf(false) }
  val ledger = state.ledger
  val pending = ledger.queue.distinctBy { it.operation.key }.associateBy { it.operation.key }
  // A repayment's change also shows on its mirror entry, the last record localGroup makes of it.
  val linkedPending = pending.values.filter { it.operation.entity == "repayment" }
    .associateBy { localGroup(it.operation, ledger.records).last().key }
  val projection = remember(ledger) { ledger.projection() }
  val active = projection.values.filterNot { it.deleted }
  val report = ledgerInsights(active, month.value)
  val transactionGroups = groupedTransactions(active.filter { it.entity == "entry" }, day.value)
    .mapNotNull { (date, records) -> date?.let { it to records } }.toMap()
  val loan = projection["loan/${loanId.value}"]?.takeIf { !it.deleted }
  val installment = projection["installment/${installmentId.value}"]?.takeIf { !it.deleted }
  val screen = if (linkedId.value.isNotEmpty()) LedgerPage.LinkedRepayment
  else if (tab.value == LedgerPage.Profile && profilePage.value == "sync") LedgerPage.Sync else tab.value
  val ready = !state.busy
  val onlineActions = ready && ledger.token != null && !ledger.locked
  BookContent(
    this, pending, ready, onlineActions, screen, tab, day, profilePage, linkedId, installmentId, loanId, projection,
    report, month, transactionGroups, ledger, linkedPending, loan, active, installment, state, onLogin, model,
    onLoginThisAccount, overlayEnabled, toggleOverlay, profileContent, editor, deleting, inspecting,
    resolving, discardKey, signOut
  ).Render()
  LedgerNavigation(tab.value, ready, { editor.value = Editor("entry", date = day.value) }) {
    tab.value = it
    day.value = null
    profilePage.value = ""
    linkedId.value = ""
    loanId.value = ""
    installmentId.value = ""
  }
  // Keyed on the draft id, so each quick draft opens the editor once.
  LaunchedEffect(quickDraft?.id) { quickDraft?.let { editor.value = Editor("entry", quick = it.outcome) } }
  editor.value?.let { current ->
    val categories = active.filter { it.entity == "entry" }.map { it.value("category") }.filter(String::isNotBlank).distinct()
    RecordEditor(current, key, state, model, categories) { editor.value = null }
  }
  deleting.value?.let { record ->
    AlertDialog(
      onDismissRequest = { deleting.value = null },
      confirmButton = { TextButton({ deleting.value = null; model.edit(key, record.entity, record.id, record, null) }, enabled = ready) { Text("删除") } },
      dismissButton = { TextButton({ deleting.value = null }) { Text("取消") } },
      title = { Text("删除这条记录？") },
      text = { RecordCard(record) }
    )
  }
  inspecting.value?.let { record ->
    val close = { inspecting.value = null }
    val repayment = record.value("kind") == "repayment"
    AlertDialog(
      onDismissRequest = close,
      confirmButton = {
        // A repayment's mirror entry changes only through its repayment.
        if (repayment) TextButton({
          close()
          linkedId.value = active.firstOrNull { it.entity == "repayment" && it.value("entryId") == record.id }?.id ?: record.id
        }) { Text("查看还款") }
        else TextButton({ close(); editor.value = Editor("entry", record) }, enabled = ready) { Text("编辑") }
      },
      dismissButton = {
        Row {
          if (!repayment) TextButton({ close(); deleting.value = record }, enabled = ready) { Text("删除") }
          TextButton(close) { Text("关闭") }
        }
      },
      title = { Text("流水详情") },
      text = { TransactionRow(record, pending[record.key] ?: linkedPending[record.key]) }
    )
  }
  resolving.value?.let { current -> pending[current]?.conflict?.let { conflict ->
    val close = { resolving.value = null }
    AlertDialog(
      onDismissRequest = close,
      confirmButton = { TextButton({ close(); model.resolve(current, true) }, enabled = ready) { Text("保留我的") } },
      dismissButton = { TextButton({ close(); model.resolve(current, false) }, enabled = ready) { Text("采用服务器") } },
      title = { Text("处理冲突") },
      text = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
          Text("服务器版本")
          RecordCard(conflict.server.firstOrNull { it.key == current })
          Text("你的版本")
          RecordCard(conflict.submitted.firstOrNull { it.key == current })
        }
      }
    )
  } }
  discardKey.value?.let { current ->
    AlertDialog(
      onDismissRequest = { discardKey.value = null },
      confirmButton = { TextButton({ discardKey.value = null; model.discard(current) }, enabled = ready) { Text("放弃") } },
      dismissButton = { TextButton({ discardKey.value = null }) { Text("取消") } },
      title = { Text("放弃这项更改？") },
      text = { Text("未保存的更改将被删除。") }
    )
  }
  if (signOut.value) AlertDialog(
    onDismissRequest = { signOut.value = false },
    confirmButton = { TextButton({ signOut.value = false; model.logout() }, enabled = ready) { Text("退出登录") } },
    dismissButton = { TextButton({ signOut.value = false }) { Text("取消") } },
    title = { Text("退出登录？") },
    text = { Text("未同步的更改会保留在本机。") }
  )
  state.binding?.let { code ->
    AlertDialog(
      onDismissRequest = model::dismissCode,
      confirmButton = { TextButton(model::dismissCode) { Text("完成") } },
      title = { Text("微信绑定码") },
      text = { Text("绑定码：${code.bindingCode}\n有效期至 ${code.expiresAt}") }
    )
  }
}
