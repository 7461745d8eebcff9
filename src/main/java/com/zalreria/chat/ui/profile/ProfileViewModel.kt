/*
 * Keeps the profile screen's state in one StateFlow and changes it through repository calls: it
 * loads the current user's profile on creation, renames, uploads or deletes the avatar, and logs
 * out. Each action first sets its own busy flag in ProfileState, then runs in viewModelScope and
 * clears that flag in finally, so the flag drops on success, failure and cancellation alike. A
 * successful call replaces profile with the value the repository returns. A failure becomes
 * readable text through failureMessage: nameError for renames, error for loading, and message
 * for everything else, which the UI clears through messageShown.
 */
package com.zalreria.chat.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalreria.chat.data.repository.AuthRepository
import com.zalreria.chat.data.repository.ProfileRepository
import com.zalreria.chat.ui.failureMessage
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 个人主页 ViewModel：
 *  - 读 me，维护资料/状态；改名 & 头像操作期间各自 loading，完成推进 profile；
 *  - [uploadAvatar] 收临时 [File]，完成（无论成败）后删除该文件；
 *  - 头像操作失败给可读文案 message，改名失败给 nameError。
 */
class ProfileViewModel(
    private val profileRepository: ProfileRepository,
    private val authRepository: AuthRepository,
) : ViewModel() {

    /**
     * Every write goes through update, which applies each change atomically to the current value,
     * so coroutines finishing together keep each other's fields.
     */
    private val _state = MutableStateFlow(ProfileState())
    val state: StateFlow<ProfileState> = _state.asStateFlow()

    init {
        reload()
    }

    /** 重新拉我的资料。 */
    fun reload() {
        // This runs before launch, so observers see loading at once. A failed reload leaves the
        // previous profile in place, because the catch only writes error.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                val me = profileRepository.me()
                _state.update { it.copy(profile = me) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that clearing the scope is not shown as a load
                // error.
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(error = e.failureMessage("加载")) }
            } finally {
                _state.update { it.copy(loading = false) }
            }
        }
    }

    /** 进入改名模式；尚无资料时忽略。 */
    fun startEditName() {
        // Edit mode needs a loaded profile, because saveName compares the new name against its
        // displayName.
        if (_state.value.profile == null) return
        _state.update { it.copy(editingName = true, nameError = null) }
    }

    /** 取消改名模式。 */
    fun cancelEditName() {
        // Leaving edit mode is refused while a save runs, so the save's nameError or success still
        // lands on an open editor.
        if (_state.value.savingName) return
        _state.update { it.copy(editingName = false, nameError = null) }
    }

    /** 编辑中的改名校验错误清空（用户改字后）。 */
    fun nameEdited() {
        if (_state.value.nameError != null) _state.update { it.copy(nameError = null) }
    }

    /** 保存昵称；本地校验非法则直接报 nameError 不请求。 */
    fun saveName(name: String) {
        val current = _state.value
        if (current.savingName) return
        // Validation sees the raw input, while the request sends the trimmed form.
        val err = ProfileRepository.validateNickname(name)
        if (err != null) {
            _state.update { it.copy(nameError = err) }
            return
        }
        val trimmed = name.trim()
        // For example, with displayName "Ann" and input " Ann ", the trimmed value matches, so
        // edit mode closes with no request.
        if (trimmed == current.profile?.displayName) {
            _state.update { it.copy(editingName = false, nameError = null) } // 未变 → 只退出编辑
            return
        }
        _state.update { it.copy(savingName = true, nameError = null) }
        viewModelScope.launch {
            try {
                val me = profileRepository.updateNickname(trimmed)
                _state.update { it.copy(profile = me, editingName = false, message = "昵称已更新") }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(nameError = e.failureMessage("保存")) }
            } finally {
                _state.update { it.copy(savingName = false) }
            }
        }
    }

    /**
     * 上传头像 [file]。完成（无论成败）后在 IO 上删除该文件，取消也不跳过。
     */
    fun uploadAvatar(file: File) {
        _state.update { it.copy(uploadingAvatar = true) }
        viewModelScope.launch {
            try {
                val me = profileRepository.uploadAvatar(file)
                _state.update { it.copy(profile = me, message = "头像已更新") }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(message = e.failureMessage("头像更新")) }
            } finally {
                _state.update { it.copy(uploadingAvatar = false) }
                // NonCancellable lets the delete run even after cancellation, and Dispatchers.IO
                // keeps the file call off the caller's thread. uploadingAvatar is already cleared
                // by this point.
                withContext(NonCancellable + Dispatchers.IO) { file.delete() }
            }
        }
    }

    /** 删除头像；删除或上传进行中时忽略。 */
    fun deleteAvatar() {
        // Both flags are checked, so this path never starts a delete while either avatar operation
        // is running.
        if (_state.value.deletingAvatar || _state.value.uploadingAvatar) return
        _state.update { it.copy(deletingAvatar = true) }
        viewModelScope.launch {
            try {
                val me = profileRepository.deleteAvatar()
                _state.update { it.copy(profile = me, message = "头像已删除") }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(message = e.failureMessage("头像删除")) }
            } finally {
                _state.update { it.copy(deletingAvatar = false) }
            }
        }
    }

    /**
     * 发起一次性提示：写入 [ProfileState.message]，由 [messageShown] 清。
     */
    fun showMessage(message: String) {
        // Avatar results write the same field, so a later write replaces an earlier message that
        // has not been shown yet.
        _state.update { it.copy(message = message) }
    }

    /** UI 已展示完 message，清掉。 */
    fun messageShown() {
        _state.update { it.copy(message = null) }
    }

    /**
     * 登出：调 [AuthRepository.logout]，防重；进行期间 loggingOut 为 true。
     */
    fun logout() {
        // There is only a finally block, so loggingOut resets on every outcome, and a failure
        // writes no message.
        if (_state.value.loggingOut) return
        _state.update { it.copy(loggingOut = true) }
        viewModelScope.launch {
            try {
                authRepository.logout()
            } finally {
                _state.update { it.copy(loggingOut = false) }
            }
        }
    }
}
