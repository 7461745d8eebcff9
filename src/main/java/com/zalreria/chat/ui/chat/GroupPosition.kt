package com.zalreria.chat.ui.chat

/** 单条消息在连续分组中的位置。 */
enum class GroupPosition { SINGLE, FIRST, MIDDLE, LAST }
