/*
 * Checks for an app update off the main thread and exposes the result as one state flow. Each
 * outcome replaces the state whole: a newer release, or a message for up-to-date, failure, or
 * download result.
 */
package cyber.leger

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class AppUpdateModel(app: Application) : AndroidViewModel(app) {
    private val mutable = MutableStateFlow(AppUpdateState())
    val state: StateFlow<AppUpdateState> = mutable.asStateFlow()

    fun check() {
        // Ignores calls while a check is already marked running.
        if (mutable.value.checking) return
        // Resets state, dropping any earlier release or message.
        mutable.value = AppUpdateState(checking = true)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val release = fetchAppRelease(apiUrl(getApplication()))
                mutable.value = if (release.newerThan(BuildConfig.VERSION_CODE)) {
                    AppUpdateState(release = release)
                } else {
                    AppUpdateState(message = "当前已是最新版本（${BuildConfig.VERSION_NAME}）")
                }
            } catch (error: CancellationException) {
                throw error
            } catch (e: Exception) {
                mutable.value = AppUpdateState(message = "检查更新失败，请稍后重试。")
            }
        }
    }

    /**
     * Keeps any message and the checking flag; only hides the release.
     */
    fun dismiss() {
        mutable.value = mutable.value.copy(release = null)
    }

    fun downloadResult(opened: Boolean) {
        mutable.value = AppUpdateState(message = if (opened) {
            "下载页面已打开，下载后请按系统提示安装。"
        } else {
            "无法打开下载页面，请确认已安装浏览器后重试。"
        })
    }
}
