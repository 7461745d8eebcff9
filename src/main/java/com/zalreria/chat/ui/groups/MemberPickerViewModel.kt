/*
 * Drives a member picker that either creates a new group (groupId null) or invites users into an
 * existing one. All UI state sits in one MutableStateFlow, exposed read-only and changed only
 * through copy-on-update. For an existing group, init first loads the current member ids, which
 * block reselection and count toward the size cap. query runs a debounced, cancellable search.
 * toggle edits the selection under a 100-member cap. submit validates the selection, calls create
 * or invite, then publishes the resulting group id.
 */
package com.zalreria.chat.ui.groups

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalreria.chat.data.model.User
import com.zalreria.chat.data.repository.GroupRepository
import com.zalreria.chat.data.repository.ProfileRepository
import com.zalreria.chat.ui.failureMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MemberPickerViewModel(
    val groupId: Long?,
    private val groups: GroupRepository,
    private val profiles: ProfileRepository,
) : ViewModel() {
    /**
     * preparing starts true for an existing group, so submit is refused until its members have
     * loaded.
     */
    private val content = MutableStateFlow(MemberPickerState(preparing = groupId != null))
    val state: StateFlow<MemberPickerState> = content.asStateFlow()

    /**
     * Holds only the newest search, so a stale search can never overwrite the results of a later
     * query.
     */
    private var searchJob: Job? = null

    init { if (groupId != null) loadExisting() }

    fun loadExisting() {
        if (groupId == null) return
        viewModelScope.launch {
            content.update { it.copy(preparing = true, error = null) }
            try {
                val group = groups.get(groupId)
                content.update { it.copy(existing = group.members.mapTo(HashSet()) { member -> member.id }, preparing = false) }
            } catch (exception: CancellationException) {
                // Rethrowing keeps cancellation from being reported to the user as an error.
                throw exception
            } catch (exception: Exception) {
                content.update { it.copy(error = failureMessage(exception, "加载")) }
            }
        }
    }

    fun title(value: String) = content.update { it.copy(title = value, error = null) }

    fun query(value: String) {
        searchJob?.cancel()
        // Old results are cleared at once. A blank query stops here with an empty list and no
        // search.
        content.update { it.copy(query = value, results = emptyList(), searching = false, error = null) }
        if (value.isBlank()) return
        searchJob = viewModelScope.launch {
            // A keystroke within 300 ms cancels this job during the delay, so no request is sent.
            delay(300) // debounce keystrokes
            content.update { it.copy(searching = true) }
            try {
                val found = profiles.searchUsers(value.trim())
                content.update { it.copy(results = found, searching = false) }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                content.update { it.copy(searching = false, error = failureMessage(exception, "搜索")) }
            }
        }
    }

    fun toggle(user: User) {
        val state = content.value
        // Nothing changes while submitting, and users already in the group cannot be picked.
        if (state.busy || user.id in state.existing) return
        val selected = if (state.selected.any { it.id == user.id }) {
            state.selected.filterNot { it.id == user.id }
        } else {
            state.selected + user
        }
        // A new group also counts its creator as a member.
        val total = selected.size + if (groupId == null) 1 else state.existing.size
        if (total > 100) content.update { it.copy(error = "群成员不能超过 100 人") }
        else content.update { it.copy(selected = selected, error = null) }
    }

    fun submit() {
        val current = content.value
        if (current.busy || current.preparing) return
        // A new group needs a title that groupTitleError accepts and at least two other users. An
        // existing group needs at least one pick.
        val error = if (groupId == null) groupTitleError(current.title) ?: if (current.selected.size >= 2) null else "请至少选择 2 位其他用户"
        else if (current.selected.isEmpty()) "请选择要添加的成员" else null
        if (error != null) {
            content.update { it.copy(error = error) }
            return
        }
        content.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                // Uses the snapshot taken before launch, so later toggles are not sent.
                val ids = current.selected.map { it.id }
                val group = if (groupId == null) groups.create(current.title.trim(), ids) else groups.invite(groupId, ids)
                content.update { it.copy(createdGroupId = group.id) }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                content.update { it.copy(error = failureMessage(exception, if (groupId == null) "创建群聊" else "添加成员")) }
            } finally {
                // Runs on success, failure or cancellation, so the screen is never left busy.
                content.update { it.copy(busy = false) }
            }
        }
    }
}
