/*
 * Supplies the fixed pieces of the sticker pack management UI: button labels, dialog titles and
 * bodies, icons, and an empty-list hint. Each piece is a val in an object, so every read returns
 * the same lambda instance. The pieces fall into a few groups: the remove-pack and delete-pack
 * confirmations, the delete-sticker confirmation, the screen title, the new-pack button, the retry
 * button, and the overflow menu with rename and delete entries.
 */
package com.zalreria.chat.ui.stickers

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalreria.chat.R
import com.zalreria.chat.ui.AppIcon

// Shared composable lambdas used by the sticker management screen.
internal object StickerManageSlots {
    /**
     * The RowScope receiver lets this label fill a Material3 button slot. "Remove" confirms the
     * "Remove sticker pack?" dialog.
     */
    internal val removePackConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(text = "移除")
    }

    internal val removePackCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    internal val removePackTitle: @Composable () -> Unit = {
        Text(text = "移除表情包？")
    }

    internal val screenTitle: @Composable () -> Unit = {
        Text(text = "表情包管理")
    }

    /**
     * The icon and label sit in one row, and the 8dp start padding separates the text from the
     * 18dp icon.
     */
    internal val newPackButtonContent: @Composable RowScope.() -> Unit = {
        AppIcon(
            resId = R.drawable.ic_add,
            modifier = Modifier.size(18.dp)
        )
        Text(
            text = "新建表情包",
            modifier = Modifier.padding(start = 8.dp)
        )
    }

    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "重试")
    }

    /**
     * The LazyItemScope receiver makes this an item inside a lazy list. It explains that created
     * and added packs appear here, and that tapping someone's sticker in chat adds its pack.
     */
    internal val emptyListHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "你创建的表情包和添加的表情包会显示在这里。在聊天中点按别人发送的表情，可以添加它所在的表情包。",
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * The content description gives screen readers "Remove sticker pack", since the icon has no
     * visible label.
     */
    internal val removePackIcon: @Composable () -> Unit = {
        AppIcon(
            resId = R.drawable.ic_delete,
            contentDescription = "移除表情包",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * The empty body draws nothing, so any slot given it stays blank.
     */
    internal val emptySlot: @Composable () -> Unit = {
    }

    internal val titleFieldLabel: @Composable () -> Unit = {
        Text(text = "标题")
    }

    internal val titleDialogCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    internal val deletePackTitle: @Composable () -> Unit = {
        Text(text = "删除表情包？")
    }

    internal val deletePackText: @Composable () -> Unit = {
        Text(text = "将从所有人的面板中移除该表情包，已发送的表情仍会显示。")
    }

    /**
     * The label uses the error colour to mark the destructive confirm for deleting a whole pack.
     */
    internal val deletePackConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "删除",
            color = MaterialTheme.colorScheme.error
        )
    }

    internal val deletePackCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    internal val deleteStickerTitle: @Composable () -> Unit = {
        Text(text = "删除表情？")
    }

    internal val deleteStickerText: @Composable () -> Unit = {
        Text(text = "将从该表情包中删除，已发送的表情仍会显示。")
    }

    /**
     * The same red label confirms deleting one sticker from its pack.
     */
    internal val deleteStickerConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "删除",
            color = MaterialTheme.colorScheme.error
        )
    }

    internal val deleteStickerCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    /**
     * Overflow icon that opens the rename-title and delete-pack entries that follow.
     */
    internal val moreActionsIcon: @Composable () -> Unit = {
        AppIcon(
            resId = R.drawable.ic_more_vert,
            contentDescription = "更多操作"
        )
    }

    internal val renameMenuText: @Composable () -> Unit = {
        Text(text = "修改标题")
    }

    internal val deletePackMenuText: @Composable () -> Unit = {
        Text(text = "删除表情包")
    }

    internal val deletePackMenuIcon: @Composable () -> Unit = {
        AppIcon(resId = R.drawable.ic_delete)
    }
}
