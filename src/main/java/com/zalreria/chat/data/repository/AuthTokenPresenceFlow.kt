/*
 * Wraps a token flow as a cold Flow of Boolean that reports whether tokens are present.
 */
package com.zalreria.chat.data.repository

import com.zalreria.chat.data.local.AuthTokens
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map

/**
 * 把 token 流映射成"是否已登录"的布尔流：token 存在即为 true。
 */
internal class AuthTokenPresenceFlow(
    private val source: Flow<AuthTokens?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collection subscribes to source anew, and every upstream emission, repeats
        // included, yields one Boolean.
        source.map { it != null }
            .collect(collector)
    }
}
