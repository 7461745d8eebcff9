/*
 * Loads, creates and removes sticker packs through the repository, exposing the repository's pack
 * flow as it is and keeping only transient screen flags in its own StateFlow. Each action runs in
 * viewModelScope, turns failures into text via failureMessage and rethrows cancellation. The
 * created and notice values stay set until the screen calls createdOpened or noticeShown.
 */
package com.zalreria.chat.ui.stickers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalreria.chat.data.model.StickerPack
import com.zalreria.chat.data.repository.StickerRepository
import com.zalreria.chat.ui.failureMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 编辑表情包页 VM：拉取/新建/移除表情包。
 *  包列表直接取仓库的流。 */
internal class StickerManageViewModel(private val stickers: StickerRepository) : ViewModel() {
    val packs: StateFlow<List<StickerPack>> = stickers.packs
    private val _state = MutableStateFlow(StickerManageState())
    val state: StateFlow<StickerManageState> = _state.asStateFlow()

    /**
     * Loading starts as soon as the view model is constructed.
     */
    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            try {
                stickers.refresh()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Load failures go to error, while create and remove failures go to notice.
                _state.update { it.copy(error = failureMessage(e, "加载")) }
            } finally {
                // Runs on success and failure alike, so loading is always cleared.
                _state.update { it.copy(loading = false) }
            }
        }
    }

    fun create(title: String) {
        // Checked before launching, so a second tap while a create is in flight does nothing.
        if (_state.value.creating) return
        viewModelScope.launch {
            _state.update { it.copy(creating = true) }
            try {
                val pack = stickers.createPack(title)
                _state.update { it.copy(created = pack.id) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(notice = failureMessage(e, "新建表情包")) }
            } finally {
                _state.update { it.copy(creating = false) }
            }
        }
    }

    fun createdOpened() = _state.update { it.copy(created = null) }

    /**
     * No progress flag is kept, so each call launches its own removal.
     */
    fun remove(pack: StickerPack) {
        viewModelScope.launch {
            try {
                stickers.removePack(pack.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(notice = failureMessage(e, "移除表情包")) }
            }
        }
    }

    fun noticeShown() = _state.update { it.copy(notice = null) }
}
