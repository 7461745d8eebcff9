/*
 * Bundles a launch callback and a Compose state flag into one handle; preparing reads the state on
 * each access, so reading it during composition tracks its changes.
 */
package com.zalreria.chat.ui.profile

import androidx.compose.runtime.MutableState

/**
 * 头像选图句柄 | Avatar-picker handle.
 *
 * [pick] 发起选图请求，[preparing] 指示是否正在准备所选图片。
 * [pick] starts the picking request and [preparing] tells whether the picked image is still being prepared.
 */
class AvatarPicker internal constructor(
    private val launch: () -> Unit,
    private val preparingState: MutableState<Boolean>,
) {
    val preparing: Boolean get() = preparingState.value

    fun pick() = launch()
}
