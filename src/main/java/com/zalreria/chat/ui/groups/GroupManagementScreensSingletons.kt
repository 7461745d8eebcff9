/*
 * Keeps one reusable instance of each constant piece of group-management content: field labels and
 * placeholders, a search icon, retry labels, a row for an empty search, and the titles and buttons
 * of dialogs for removing the group avatar, renaming the group and removing a member. Every value
 * is built once by composableLambdaInstance with a fixed integer key and tracked set to false.
 * None holds captured state, so any slot can take it directly. Several texts repeat, such as the
 * cancel labels, but each copy has its own key and therefore its own group.
 * The values with a receiver (RowScope, LazyItemScope) are plain lambdas: a ComposableLambda cast
 * to a receiver function type fails at run time, because Kotlin's arity check finds Function2 first.
 */
package com.zalreria.chat.ui.groups

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalreria.chat.R
import com.zalreria.chat.ui.AppIcon

// Shared, non-capturing composable lambdas used by the group management screens; each key identifies its Compose group.
internal object GroupManagementScreensSingletons {

  /**
   * Label for the group-name field. The key must stay unchanged: Compose places the block in a
   * group under that key, and a new key would make it treat the content as new and drop any state
   * remembered inside.
   */
  internal val groupTitleLabel: @Composable () -> Unit = composableLambdaInstance(
      key = -14753034,
      tracked = false,
  ) @Composable { Text(text = "群名") } as @Composable () -> Unit

  /**
   * Placeholder text asking for a username to search.
   */
  internal val searchPlaceholder: @Composable () -> Unit = composableLambdaInstance(
      key = 319324187,
      tracked = false,
  ) @Composable { Text(text = "搜索用户名") } as @Composable () -> Unit

  internal val searchIcon: @Composable () -> Unit = composableLambdaInstance(
      key = 1288597849,
      tracked = false,
  ) @Composable { AppIcon(R.drawable.ic_search) } as @Composable () -> Unit

  internal val membersRetryLabel: @Composable RowScope.() -> Unit = { Text(text = "重试") }

  /**
   * Row shown when a user search finds nobody. It has 20 dp of padding above and below, none at
   * the sides, and uses the theme's onSurfaceVariant color. That color is read during composition,
   * so the row follows theme changes.
   */
  internal val noUsersFoundItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "未找到用户",
        modifier = Modifier.padding(
            horizontal = 0.dp,
            vertical = 20.dp,
        ),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }

  internal val deleteAvatarTitle: @Composable () -> Unit = composableLambdaInstance(
      key = -1700028180,
      tracked = false,
  ) @Composable { Text(text = "删除群头像？") } as @Composable () -> Unit

  /**
   * Explains that once the avatar is deleted, the first character of the group name is shown in
   * its place.
   */
  internal val deleteAvatarText: @Composable () -> Unit = composableLambdaInstance(
      key = 1326269037,
      tracked = false,
  ) @Composable { Text(text = "删除后，将以群名的首字作为群头像。") } as @Composable () -> Unit

  internal val deleteAvatarCancelLabel: @Composable RowScope.() -> Unit = { Text(text = "取消") }

  /**
   * Confirm button for avatar deletion, drawn in the theme's error color to mark a destructive
   * action.
   */
  internal val deleteAvatarConfirmLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "删除",
        color = MaterialTheme.colorScheme.error,
    )
  }

  internal val renameSaveLabel: @Composable RowScope.() -> Unit = { Text(text = "保存") }

  internal val renameCancelLabel: @Composable RowScope.() -> Unit = { Text(text = "取消") }

  /**
   * Title of the rename dialog. The group-name label after it repeats the text of the earlier
   * field label under a different key.
   */
  internal val renameTitle: @Composable () -> Unit = composableLambdaInstance(
      key = 1689592228,
      tracked = false,
  ) @Composable { Text(text = "修改群名") } as @Composable () -> Unit

  internal val renameFieldLabel: @Composable () -> Unit = composableLambdaInstance(
      key = -430356301,
      tracked = false,
  ) @Composable { Text(text = "群名") } as @Composable () -> Unit

  internal val endGroupCancelLabel: @Composable RowScope.() -> Unit = { Text(text = "取消") }

  internal val removeMemberTitle: @Composable () -> Unit = composableLambdaInstance(
      key = 1498821907,
      tracked = false,
  ) @Composable { Text(text = "移除成员？") } as @Composable () -> Unit

  internal val removeMemberCancelLabel: @Composable RowScope.() -> Unit = { Text(text = "取消") }

  /**
   * Confirm label for removing a member, drawn as plain text, unlike the red avatar-delete button.
   */
  internal val removeMemberConfirmLabel: @Composable RowScope.() -> Unit = { Text(text = "移除") }

  internal val groupDetailsTitle: @Composable () -> Unit = composableLambdaInstance(
      key = 1628989874,
      tracked = false,
  ) @Composable { Text(text = "群资料") } as @Composable () -> Unit

  internal val detailsRetryLabel: @Composable RowScope.() -> Unit = { Text(text = "重试") }
}
