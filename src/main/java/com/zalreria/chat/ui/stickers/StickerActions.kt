/*
 * Binds the sticker pack sheet to StickerActions: its state is read from the sheet flow, and
 * install, favorite and close events go back to actions.
 */
package com.zalreria.chat.ui.stickers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.ImageLoader
import com.zalreria.chat.data.repository.BuiltinStickers
import com.zalreria.chat.data.repository.StickerRepository
import com.zalreria.chat.ui.failureMessage
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Shows the sticker pack sheet while [StickerActions.sheet] holds a state; shows nothing otherwise. */
@Composable
fun StickerSheetHost(
    actions: StickerActions,
    imageLoader: ImageLoader,
    fileUrl: (String) -> String,
    secure: Boolean,
) {
    // Reads the flow only while the lifecycle is at least started.
    val sheet = actions.sheet.collectAsStateWithLifecycle().value ?: return
    StickerPackSheet(
        sheet = sheet,
        imageLoader = imageLoader,
        fileUrl = fileUrl,
        secure = secure,
        onInstall = actions::installPack,
        onFavorite = actions::addFavorite,
        onClose = actions::closeSheet,
    )
}

/*
 * Holds the sticker drawer's state and its actions, launching each repository call in the given
 * scope and reporting outcomes to the user through notify. The sheet flow goes from null to
 * Builtin, or to Loading and then Single, Pack or Failed, and back to null on close. Install and
 * add-favorite first mark the visible sheet as adding, then write their result only if the drawer
 * still shows the same pack or sticker. Every action rethrows CancellationException so that
 * cancelling the scope still stops the work.
 */
/**
 * 表情抽屉的业务状态：抽屉内容、表情包安装与收藏的增删。
 * 结果与失败通过传进来的 notify 提示给用户。
 */
class StickerActions internal constructor(
    private val scope: CoroutineScope,
    private val stickers: StickerRepository,
    private val notify: (String) -> Unit,
) {
    /**
     * Null means the drawer is closed; async results are merged with update so they never
     * overwrite a sheet the user has since closed or replaced.
     */
    private val _sheet = MutableStateFlow<StickerSheetState?>(null)
    internal val sheet: StateFlow<StickerSheetState?> = _sheet.asStateFlow()

    /**
     * "+"上传收藏进行中（含生成 webp 与上传）。是按钮文案与可点性的判据，进行中再点直接忽略。
     */
    var addingFavorite by mutableStateOf(false)
        private set

    fun refresh() {
        // Refresh failures are swallowed without notifying; only cancellation escapes.
        scope.launch { try { stickers.refresh() } catch (e: CancellationException) { throw e } catch (_: Exception) {} }
    }

    /** 上送 used。 */
    fun used(stickerId: String) {
        scope.launch { stickers.used(stickerId) }
    }

    /**
     * 长按表情打开详情抽屉：内置表情直接显示；远端表情先查所属表情包，有包就展示整个表情包，
     * 没有就展示单个表情。
     */
    fun openSheet(stickerId: String) {
        // 内置表情不需要加载
        if (BuiltinStickers.isBuiltin(stickerId)) {
            _sheet.value = StickerSheetState.Builtin
            return
        }
        _sheet.value = StickerSheetState.Loading
        scope.launch {
            val next = try {
                val pack = stickers.packOf(stickerId)
                if (pack == null) {
                    // The favorited flag is a snapshot of the favorites at load time and is not
                    // kept in sync afterwards.
                    StickerSheetState.Single(stickerId, favorited = stickerId in stickers.favorites.value)
                } else StickerSheetState.Pack(stickers.pack(pack))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                StickerSheetState.Failed(failureMessage(e, "加载"))
            }
            // 只在仍是 Loading 时替换：期间抽屉被关闭或已换成别的内容，这份结果就丢弃，
            // 原子地只把 Loading 换掉，不覆盖别处的内容。
            _sheet.update { cur -> if (cur == StickerSheetState.Loading) next else cur }
        }
    }

    /**
     * Closing while a load is in flight makes that load's result be discarded, since the sheet is
     * no longer Loading.
     */
    fun closeSheet() { _sheet.value = null }

    fun installPack() {
        val cur = _sheet.value as? StickerSheetState.Pack ?: return
        // The adding flag blocks a second install request while one for this sheet is running.
        if (cur.adding) return
        _sheet.value = cur.copy(adding = true)
        scope.launch {
            try {
                val installed = stickers.installPack(cur.pack.id)
                // The result replaces the sheet only if it still shows the pack with the installed
                // id; if another pack was opened meanwhile, the result is dropped.
                _sheet.update { s -> if (s is StickerSheetState.Pack && s.pack.id == installed.id) StickerSheetState.Pack(installed) else s }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure, adding is cleared on whatever Pack sheet is showing, without
                // checking its id.
                _sheet.update { s -> if (s is StickerSheetState.Pack) s.copy(adding = false) else s }
                notify(failureMessage(e, "添加表情包"))
            }
        }
    }

    /** 收藏单个远端表情，并更新抽屉里对应的单个表情状态。 */
    fun addFavorite(stickerId: String) {
        // Adding is marked only if this sticker's Single sheet is showing, but the favorite
        // request is sent either way.
        _sheet.update { s -> if (s is StickerSheetState.Single && s.stickerId == stickerId) s.copy(adding = true) else s }
        scope.launch {
            try {
                stickers.addFavorite(stickerId)
                _sheet.update { s ->
                    if (s is StickerSheetState.Single && s.stickerId == stickerId) {
                        s.copy(adding = false, favorited = true)
                    } else s
                }
                notify("已添加到表情")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _sheet.update { s -> if (s is StickerSheetState.Single) s.copy(adding = false) else s }
                notify(failureMessage(e, "添加到表情"))
            }
        }
    }

    /** "+" 生成 webp 后上传为收藏；进行中的重复点击忽略。 */
    fun uploadFavorite(makeWebp: suspend () -> File) {
        // addingFavorite is Compose state, so the "+" button's label and enabled state follow it.
        if (addingFavorite) return
        addingFavorite = true
        scope.launch {
            try {
                // If makeWebp throws, no file exists yet, so only the error is reported.
                val webp = makeWebp()
                try {
                    stickers.uploadFavorite(webp)
                } finally {
                    // 上传成败都删除临时文件
                    webp.delete()
                }
                notify("已添加到表情")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                notify(failureMessage(e, "添加到表情"))
            } finally {
                // The flag is reset on success, failure and cancellation alike, so the button
                // never stays locked.
                addingFavorite = false
            }
        }
    }

    /**
     * The sheet is left unchanged here; only a failure is reported.
     */
    fun removeFavorite(stickerId: String) {
        scope.launch {
            try {
                stickers.removeFavorite(stickerId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                notify(failureMessage(e, "从收藏中移除"))
            }
        }
    }
}
