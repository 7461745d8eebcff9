/*
 * Holds fixed composable fragments for the conversation list, such as Delete, Cancel and Retry
 * labels, a delete-encrypted-chat title and text, and icons for a new group, adding a person,
 * searching and deleting. Each fragment is one private val, built once with the object. A matching
 * public getter returns that same instance, so callers reuse one lambda instead of making a new
 * one on each composition. RowScope fragments fit slots whose content runs inside a Row. The
 * others take no receiver.
 */
package com.zalreria.chat.ui.conversations

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zalreria.chat.R
import com.zalreria.chat.ui.AppIcon

object `ComposableSingletons$ConversationListScreenKt` {
  private val `lambda$2019482491`: @Composable RowScope.() -> Unit = {
    Text("删除")
  }

  private val `lambda$345892605`: @Composable RowScope.() -> Unit = {
    Text("取消")
  }

  private val `lambda$1493356610`: @Composable () -> Unit = {
    Text("删除加密聊天？")
  }

  private val `_lambda$_1317824043`: @Composable () -> Unit = {
    AppIcon(
        iconRes = R.drawable.ic_add,
        contentDescription = "新建群聊",
    )
  }

  private val `_lambda$_2055861859`: @Composable () -> Unit = {
    Text("查找用户")
  }

  private val `lambda$1402310494`: @Composable () -> Unit = {
    AppIcon(
        iconRes = R.drawable.ic_person_add,
    )
  }

  private val `lambda$639292202`: @Composable RowScope.() -> Unit = {
    Text("重试")
  }

  /**
   * The icon comes first, then the label, with 8dp of start padding on the text to space it from
   * the icon in the row.
   */
  private val `lambda$443299136`: @Composable RowScope.() -> Unit = {
    AppIcon(
        iconRes = R.drawable.ic_search,
    )
    Text("查找用户", modifier = Modifier.padding(start = 8.dp))
  }

  private val `lambda$2102567620`: @Composable () -> Unit = {
    Text("删除加密聊天")
  }

  private val `_lambda$_460812537`: @Composable () -> Unit = {
    AppIcon(
        iconRes = R.drawable.ic_delete,
    )
  }

  /**
   * Each getter returns its stored val unchanged, and its name matches that val's name.
   */
  fun `getLambda$_1317824043$app`(): @Composable () -> Unit = `_lambda$_1317824043`

  fun `getLambda$_2055861859$app`(): @Composable () -> Unit = `_lambda$_2055861859`

  fun `getLambda$_460812537$app`(): @Composable () -> Unit = `_lambda$_460812537`

  fun `getLambda$1402310494$app`(): @Composable () -> Unit = `lambda$1402310494`

  fun `getLambda$1493356610$app`(): @Composable () -> Unit = `lambda$1493356610`

  fun `getLambda$2019482491$app`(): @Composable RowScope.() -> Unit = `lambda$2019482491`

  fun `getLambda$2102567620$app`(): @Composable () -> Unit = `lambda$2102567620`

  fun `getLambda$345892605$app`(): @Composable RowScope.() -> Unit = `lambda$345892605`

  fun `getLambda$443299136$app`(): @Composable RowScope.() -> Unit = `lambda$443299136`

  fun `getLambda$639292202$app`(): @Composable RowScope.() -> Unit = `lambda$639292202`
}
