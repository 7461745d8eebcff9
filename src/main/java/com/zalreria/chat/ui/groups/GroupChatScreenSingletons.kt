/*
 * Holds one shared instance of each fixed piece of group-chat content: delete and cancel button
 * labels, a delete-message title, a more-actions icon, a group-info label and icon, a
 * loading-older item and a retry label. Each value is built once by composableLambdaInstance, so
 * every caller gets the same object rather than a fresh lambda on each recomposition. The blocks
 * capture nothing, so they never need rebuilding.
 * The values with a receiver (RowScope, LazyItemScope) are plain lambdas: a ComposableLambda cast
 * to a receiver function type fails at run time, because Kotlin's arity check finds Function2 first.
 */
package com.zalreria.chat.ui.groups

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import com.zalreria.chat.R
import com.zalreria.chat.ui.AppIcon
import com.zalreria.chat.ui.chat.LoadingOlder

// Shared, non-capturing composable lambdas used by the group chat screen; each key identifies its Compose group.
internal object GroupChatScreenSingletons {

  /**
   * Delete button label.
   */
  internal val deleteLabel: @Composable RowScope.() -> Unit = { Text(text = "删除") }

  internal val cancelLabel: @Composable RowScope.() -> Unit = { Text(text = "取消") }

  /**
   * Dialog title asking whether to delete the message.
   */
  internal val deleteMessageTitle: @Composable () -> Unit = composableLambdaInstance(
      key = 855691462,
      tracked = false,
  ) @Composable { Text(text = "删除消息？") } as @Composable () -> Unit

  internal val moreActionsIcon: @Composable () -> Unit = composableLambdaInstance(
      key = -1685780704,
      tracked = false,
  ) @Composable { AppIcon(R.drawable.ic_more_vert, contentDescription = "更多操作") } as @Composable () -> Unit

  internal val groupDetailsLabel: @Composable () -> Unit = composableLambdaInstance(
      key = -360982121,
      tracked = false,
  ) @Composable { Text(text = "群资料") } as @Composable () -> Unit

  internal val groupDetailsIcon: @Composable () -> Unit = composableLambdaInstance(
      key = -1576845452,
      tracked = false,
  ) @Composable { AppIcon(R.drawable.ic_group) } as @Composable () -> Unit

  /**
   * Item content for a lazy list slot: it only calls LoadingOlder and uses nothing from
   * LazyItemScope.
   */
  internal val loadingOlderItem: @Composable LazyItemScope.() -> Unit = { LoadingOlder() }

  /**
   * Label telling the user that older history failed to load and that tapping retries.
   */
  internal val olderErrorRetryLabel: @Composable RowScope.() -> Unit = { Text(text = "历史消息加载失败，点击重试") }
}
