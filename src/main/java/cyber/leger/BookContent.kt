/*
 * Builds the scrollable body of the ledger screen and picks its list items from the current page.
 * BookContent gathers the screen's data, shared state and callbacks into fields, so Render and
 * RecordCards use them without passing them along. Render fills the caller's column with a
 * LazyColumn whose items depend on the page. On the Loans page it steps from all loans to one
 * loan, then to one installment, depending on which of loan and installment are set. Edit and
 * delete actions only write to the editor and deleting states.
 */
package cyber.leger

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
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
}
