package com.zalreria.chat.data.model

/** My access state in a group. */
enum class GroupAccess { ACTIVE, DISSOLVED, REMOVED }
