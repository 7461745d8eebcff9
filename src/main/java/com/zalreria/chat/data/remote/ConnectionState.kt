package com.zalreria.chat.data.remote

/** 连接状态。 */
enum class ConnectionState { CONNECTING, CONNECTED, DISCONNECTED }
