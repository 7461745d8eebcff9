package com.zalreria.chat.data.repository

import com.zalreria.chat.crypto.SecretContent
import com.zalreria.chat.data.local.SecretMessageRow

/** A message row together with its content. */
data class SecretMessage(val row: SecretMessageRow, val content: SecretContent)
