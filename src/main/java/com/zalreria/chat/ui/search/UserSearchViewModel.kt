/*
 * Keeps the user search screen's state in one StateFlow. Each change of the search text cancels
 * the running search and starts a new delayed one (runUserSearch), so only the newest text reaches
 * the server.
 */
package com.zalreria.chat.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalreria.chat.data.repository.ProfileRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 查找用户 ViewModel：输入变化后防抖搜索，空白输入清空结果。
 */
class UserSearchViewModel(
    internal val profileRepository: ProfileRepository,
) : ViewModel() {

    /** Written by [runUserSearch]. */
    internal val _state = MutableStateFlow(UserSearchState())
    val state: StateFlow<UserSearchState> = _state.asStateFlow()

    /** Only the newest search runs. */
    private var searchJob: Job? = null

    /** 搜索框内容变化：取消上一次搜索，300 ms 后搜索去掉首尾空白的 [text]。 */
    fun search(text: String) {
        searchJob?.cancel()
        val query = text.trim()
        if (query.isEmpty()) {
            _state.value = UserSearchState()
            return
        }
        searchJob = viewModelScope.launch { runUserSearch(query, SEARCH_DELAY_MS) }
    }

    private companion object {
        /** Keystrokes closer together than this start no request. */
        const val SEARCH_DELAY_MS = 300L
    }
}
