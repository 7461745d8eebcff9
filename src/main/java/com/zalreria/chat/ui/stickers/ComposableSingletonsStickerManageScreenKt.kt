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
internal object ComposableSingletonsStickerManageScreenKt {
    /**
     * The RowScope receiver lets this label fill a Material3 button slot. "Remove" confirms the
     * "Remove sticker pack?" dialog.
     */
    internal val `lambda$_522364788`: @Composable RowScope.() -> Unit = {
        Text(text = "移除")
    }

    internal val `lambda$1279771082`: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    internal val `lambda$_89641883`: @Composable () -> Unit = {
        Text(text = "移除表情包？")
    }

    internal val `lambda$1827218144`: @Composable () -> Unit = {
        Text(text = "表情包管理")
    }

    /**
     * The icon and label sit in one row, and the 8dp start padding separates the text from the
     * 18dp icon.
     */
    internal val `lambda$359772881`: @Composable RowScope.() -> Unit = {
        AppIcon(
            resId = R.drawable.ic_add,
            modifier = Modifier.size(18.dp)
        )
        Text(
            text = "新建表情包",
            modifier = Modifier.padding(start = 8.dp)
        )
    }

    internal val `lambda$_1663874501`: @Composable RowScope.() -> Unit = {
        Text(text = "重试")
    }

    /**
     * The LazyItemScope receiver makes this an item inside a lazy list. It explains that created
     * and added packs appear here, and that tapping someone's sticker in chat adds its pack.
     */
    internal val `lambda$_1394444353`: @Composable LazyItemScope.() -> Unit = {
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
    internal val `lambda$2124808348`: @Composable () -> Unit = {
        AppIcon(
            resId = R.drawable.ic_delete,
            contentDescription = "移除表情包",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * The empty body draws nothing, so any slot given it stays blank.
     */
    internal val `lambda$1532609586`: @Composable () -> Unit = {
    }

    internal val `lambda$_1342537092`: @Composable () -> Unit = {
        Text(text = "标题")
    }

    internal val `lambda$1167135324`: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    internal val `lambda$1145387215`: @Composable () -> Unit = {
        Text(text = "删除表情包？")
    }

    internal val `lambda$162393838`: @Composable () -> Unit = {
        Text(text = "将从所有人的面板中移除该表情包，已发送的表情仍会显示。")
    }

    /**
     * The label uses the error colour to mark the destructive confirm for deleting a whole pack.
     */
    internal val `lambda$632232566`: @Composable RowScope.() -> Unit = {
        Text(
            text = "删除",
            color = MaterialTheme.colorScheme.error
        )
    }

    internal val `lambda$_1333754188`: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    internal val `lambda$1921135383`: @Composable () -> Unit = {
        Text(text = "删除表情？")
    }

    internal val `lambda$_1155552296`: @Composable () -> Unit = {
        Text(text = "将从该表情包中删除，已发送的表情仍会显示。")
    }

    /**
     * The same red label confirms deleting one sticker from its pack.
     */
    internal val `lambda$1106188624`: @Composable RowScope.() -> Unit = {
        Text(
            text = "删除",
            color = MaterialTheme.colorScheme.error
        )
    }

    internal val `lambda$_752219438`: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    /**
     * Overflow icon that opens the rename-title and delete-pack entries that follow.
     */
    internal val `lambda$705644060`: @Composable () -> Unit = {
        AppIcon(
            resId = R.drawable.ic_more_vert,
            contentDescription = "更多操作"
        )
    }

    internal val `lambda$_1434837421`: @Composable () -> Unit = {
        Text(text = "修改标题")
    }

    internal val `lambda$_372922308`: @Composable () -> Unit = {
        Text(text = "删除表情包")
    }

    internal val `lambda$1659972121`: @Composable () -> Unit = {
        AppIcon(resId = R.drawable.ic_delete)
    }
}
