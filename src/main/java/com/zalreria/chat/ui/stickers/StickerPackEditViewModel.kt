/*
 * Lets a screen edit one existing sticker pack. It follows the pack live from the repository's
 * pack list, and it publishes batch progress, one-shot messages and a finished flag through a
 * single state flow. Adding encodes each Uri to a temporary file, appends that file to the pack,
 * then deletes it, and no pack may go past 120 stickers. Deleting a sticker, renaming and deleting
 * the pack share one launcher that turns failures into a message. A message stays in state until
 * noticeShown clears it.
 */
package com.zalreria.chat.ui.stickers

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalreria.chat.data.model.StickerPack
import com.zalreria.chat.data.repository.StickerRepository
import com.zalreria.chat.ui.failureMessage
import com.zalreria.chat.ui.failureReason
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 编辑单个已有表情包：增 / 删 / 改标题 / 删除整个包。
 * 新增受单包 120 张上限约束，超额只加进得下的几张。
 */
class StickerPackEditViewModel(
    private val packId: String,
    private val stickers: StickerRepository,
    private val encode: suspend (Uri) -> File,
) : ViewModel() {

    /** 实时跟踪当前包：订阅 stickers.packs 并按 id 取出。
     *  初始值取当前列表里同 id 的包；用 Eagerly 立即开始收集。 */
    val pack: StateFlow<StickerPack?> = stickers.packs
        .map { list -> list.firstOrNull { it.id == packId } }
        .stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            stickers.packs.value.firstOrNull { it.id == packId },
        )

    private val _state = MutableStateFlow(StickerPackEditState())
    val state: StateFlow<StickerPackEditState> = _state.asStateFlow()

    init {
        // 本地列表里还没有这个包时主动刷新一次；刷新后仍找不到就标记结束。
        if (pack.value == null) {
            viewModelScope.launch {
                try {
                    stickers.refresh()
                    // The pack is checked again after the refresh, and if it is still missing the
                    // screen is marked finished.
                    if (pack.value == null) _state.update { it.copy(gone = true) }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    _state.update { it.copy(notice = failureMessage(e, "加载")) }
                }
            }
        }
    }

    /** 逐张编码为临时文件并追加进该包，之后删除临时文件。单包上限 120 张：超出只加得下的几张。 */
    fun add(uris: List<Uri>) {
        val p = pack.value ?: return
        // A non-null adding value means a batch is still running, so a second call is ignored.
        if (uris.isEmpty() || _state.value.adding != null) return
        // Example: with 115 stickers and 8 uris, room is 5, the first 5 are added and 3 are
        // dropped. A pack already over 120 gets a room of 0, not a negative number.
        val room = (StickerRepository.MAX_STICKERS_PER_PACK - p.stickers.size).coerceAtLeast(0)
        val toAdd = uris.take(room)
        if (toAdd.isEmpty()) {
            _state.update { it.copy(notice = "添加失败，数量已达上限") }
            return
        }
        viewModelScope.launch {
            var failed = 0
            var lastError: String? = null
            try {
                toAdd.forEachIndexed { i, uri ->
                    _state.update { it.copy(adding = i to toAdd.size) }
                    try {
                        val tmp = encode(uri)
                        try {
                            stickers.addToPack(packId, tmp)
                        } finally {
                            // The temporary file is removed whether addToPack succeeds or throws.
                            tmp.delete()
                        }
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so the batch stops instead of counting the
                        // sticker as failed.
                        throw e
                    } catch (e: Exception) {
                        failed++
                        lastError = e.failureReason()
                    }
                }
            } finally {
                // Progress is cleared even when the batch is cancelled.
                _state.update { it.copy(adding = null) }
            }
            val dropped = uris.size - toAdd.size
            val message = when {
                // Failures take priority over dropped stickers. Example: with 5 taken and 2
                // failed, only the failure count and last reason are reported.
                failed == toAdd.size -> "添加失败，$lastError"
                failed > 0 -> "有 $failed 张添加失败，$lastError"
                dropped > 0 -> "表情数量已达上限，有 $dropped 张未添加"
                else -> null
            }
            message?.let { m -> _state.update { it.copy(notice = m) } }
        }
    }

    /** 从该包删除一张贴纸。 */
    fun deleteSticker(id: String) = action("删除") {
        stickers.deleteSticker(packId, id)
    }

    /** 修改该包的显示标题。 */
    fun rename(title: String) = action("修改标题") {
        stickers.renamePack(packId, title)
    }

    /** 删除整个表情包，完成后标记结束。 */
    fun deletePack() = action("删除表情包") {
        stickers.removePack(packId)
        // Finished is set only if removePack returned without throwing.
        _state.update { it.copy(gone = true) }
    }

    fun noticeShown() = _state.update { it.copy(notice = null) }

    /**
     * The name labels the operation in the failure message.
     */
    private fun action(name: String, block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(notice = failureMessage(e, name)) }
            }
        }
    }
}
