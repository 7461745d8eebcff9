package com.zalreria.chat.ui.stickers

/** Kind of a sticker group. */
enum class GroupKind { RECENT, FAVORITES, PACK, BUILTIN }
