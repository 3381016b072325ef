/*
 * Shares one LedgerModel between MainActivity and the overlay service: the first acquire creates
 * it, and the last release clears it. draft carries a recognized quick entry to the editor, and
 * overlay names the account whose floating button runs.
 */
package cyber.leger

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import kotlinx.coroutines.flow.MutableStateFlow

object QuickEntry {
    private var store: ViewModelStore? = null
    private var holders = 0
    val draft = MutableStateFlow<QuickDraft?>(null)
    val overlay = MutableStateFlow<String?>(null)

    fun acquire(application: Application): LedgerModel {
        holders++
        val models = store ?: ViewModelStore().also { store = it }
        return ViewModelProvider(models, ViewModelProvider.AndroidViewModelFactory(application))[LedgerModel::class.java]
    }

    fun release() {
        if (--holders > 0) return
        store?.clear()
        store = null
    }
}
