/*
 * Runs one delayed user search on UserSearchViewModel, reading its repository and writing results,
 * errors and the loading flag into its state flow.
 */
package com.zalreria.chat.ui.search

import com.zalreria.chat.ui.failureMessage

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/**
 * 发起一次用户搜索：先等待 [delayMillis]，再设 loading 并清空错误；
 * 成功时写入结果与 query，失败写中文错误；finally 保证拆 loading。
 * 取消时异常往外抛，finally 仍把 loading 拆掉。
 */
suspend fun UserSearchViewModel.runUserSearch(query: String, delayMillis: Long) {
    delay(delayMillis)
    _state.update { it.copy(loading = true, error = null) }
    try {
        val results = profileRepository.searchUsers(query)
        // Query is written only on success, so a failed search leaves the previous query and
        // results in place beside the new error.
        _state.update { it.copy(results = results, query = query) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        _state.update { it.copy(error = e.failureMessage("搜索")) }
    } finally {
        _state.update { it.copy(loading = false) }
    }
}
