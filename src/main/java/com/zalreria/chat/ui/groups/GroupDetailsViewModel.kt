/*
 * Holds the state of one group's details screen and runs its loads and edits against the group and
 * chat repositories. All screen state lives in one MutableStateFlow that is exposed read-only, and
 * chat group events for this conversation either mark it left or trigger a reload. Reloads run in
 * a single cancellable job, while edits go through action, which sets busy, cancels any pending
 * load and usually reloads afterwards. Once left is set, refresh, action and toggleMute all do
 * nothing.
 */
package com.zalreria.chat.ui.groups

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalreria.chat.data.model.User
import com.zalreria.chat.data.remote.ApiException
import com.zalreria.chat.data.repository.ChatRepository
import com.zalreria.chat.data.repository.GroupRepository
import com.zalreria.chat.ui.failureMessage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.update

class GroupDetailsViewModel(
    val id: Long,
    private val groups: GroupRepository,
    private val chat: ChatRepository,
) : ViewModel() {

    /**
     * Only the latest load job is kept, so a new refresh or any action cancels the previous load
     * before it can overwrite newer state.
     */
    private var loadJob: Job? = null

    private val content = MutableStateFlow(GroupDetailsState())
    val state: StateFlow<GroupDetailsState> = content.asStateFlow()
    val myId: StateFlow<Long?> = chat.myId

    init {
        viewModelScope.launch {
            chat.groupEvents
                .filter { it.conversationId == id }
                .collect { event ->
                    // When the event says we left or were removed, mark the group as left;
                    // any other event reloads the group.
                    if (event.removed) {
                        content.update { it.copy(left = true) }
                    } else {
                        refresh()
                    }
                }
        }
    }

    fun refresh() {
        // Loads are skipped while an action runs, because the action reloads by itself; after
        // leaving there is nothing to load.
        if (content.value.busy || content.value.left) return
        loadJob?.cancel()
        loadJob = viewModelScope.launch { load() }
    }

    private suspend fun load() {
        try {
            val loaded = groups.get(id)
            // Left is checked again because the group may have been left while the request was in
            // flight, and the info is then not written back.
            if (!content.value.left) {
                content.update { it.copy(info = loaded, error = null) }
            }
            // A failure to read the mute flag is swallowed so it does not hide the group info that
            // already loaded; cancellation still propagates.
            val muted = try {
                chat.conversation(id, false)?.muted
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
            // The toggled state is authoritative while its server request is in flight.
            if (muted != null && !content.value.savingMute) {
                content.update { it.copy(muted = muted) }
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (error: ApiException) {
            // group_not_found means the group no longer exists, so it is dropped from chat and the
            // screen is marked left instead of showing an error.
            if (error.code != "group_not_found") {
                content.update { it.copy(error = failureMessage(error, "加载")) }
            } else {
                chat.removeGroup(id)
                content.update { it.copy(left = true) }
            }
        } catch (error: Exception) {
            content.update { it.copy(error = failureMessage(error, "加载")) }
        } finally {
            // Loading is cleared on every path, including cancellation.
            content.update { it.copy(loading = false) }
        }
    }

    fun rename(title: String) {
        val error = groupTitleError(title)
        if (error != null) {
            content.update { it.copy(notice = error) }
            return
        }
        action("群名更新") {
            groups.rename(id, title.trim())
            // Action bodies call load directly rather than refresh, because refresh returns early
            // while busy is still true.
            load()
        }
    }

    fun remove(member: User) = action("移除成员") {
        groups.remove(id, member.id)
        load()
    }

    fun dissolve() = action("解散群") {
        groups.dissolve(id)
        load()
    }

    fun leave() = action("退出群聊") {
        groups.leave(id)
        content.update { it.copy(left = true) }
    }

    fun uploadAvatar(file: File) {
        val started = action("群头像更新", avatar = true) {
            try {
                val loaded = groups.uploadAvatar(id, file)
                content.update { it.copy(info = loaded, notice = "群头像已更新") }
            } finally {
                // The file is deleted under NonCancellable so it is still removed when the upload
                // coroutine is cancelled.
                withContext(NonCancellable + Dispatchers.IO) { file.delete() }
            }
        }
        // When action refuses to start because the screen is busy or left, the block never runs,
        // so the file is deleted here instead.
        if (!started) file.delete()
    }

    fun deleteAvatar() = action("群头像删除", avatar = true) {
        val loaded = groups.deleteAvatar(id)
        content.update { it.copy(info = loaded, notice = "群头像已删除") }
    }

    fun toggleMute() {
        val current = content.value.muted ?: return
        if (content.value.savingMute || content.value.left) return
        // Muted flips at once, and current keeps the old value so the catch can restore it;
        // savingMute blocks a second toggle and stops load from overwriting the new value.
        content.update { it.copy(muted = !current, savingMute = true) }
        viewModelScope.launch {
            try { chat.setMuted(id, !current) }
            catch (e: kotlinx.coroutines.CancellationException) { throw e }
            catch (e: Exception) { content.update { it.copy(notice = failureMessage(e, "免打扰设置"), muted = current) } }
            finally { content.update { it.copy(savingMute = false) } }
        }
    }

    fun showNotice(message: String) = content.update { it.copy(notice = message) }

    fun noticeShown() = content.update { it.copy(notice = null) }

    /**
     * Returns false without running block when busy or left, and true once block is launched; busy
     * and avatar are always reset in finally.
     */
    private fun action(name: String, avatar: Boolean = false, block: suspend () -> Unit): Boolean {
        if (content.value.busy || content.value.left) return false
        loadJob?.cancel()
        content.update { it.copy(busy = true, avatarBusy = avatar) }
        viewModelScope.launch {
            try {
                block()
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Rethrowing keeps a cancellation from being shown as a failure notice.
                throw e
            } catch (e: Exception) {
                content.update { it.copy(notice = failureMessage(e, name)) }
            } finally {
                content.update { it.copy(busy = false, avatarBusy = false) }
            }
        }
        return true
    }
}
