package com.zalreria.chat.ui.profile

/**
 * 进入编辑昵称模式的函数类型。
 */
typealias ProfileStartEditName = () -> Unit

/** 绑定到 [viewModel] 的 `ProfileViewModel::startEditName` 引用。 */
fun profileStartEditName(viewModel: ProfileViewModel): ProfileStartEditName = viewModel::startEditName
