package com.zalreria.chat.ui.groups

import com.zalreria.chat.data.repository.ProfileRepository

/** 群名校验文案:复用昵称校验,把其中的「昵称」换成「群名」。 */
fun groupTitleError(title: String): String? =
    ProfileRepository.validateNickname(title)?.replace("昵称", "群名")
