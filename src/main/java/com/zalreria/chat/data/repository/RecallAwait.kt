/*
 * Suspends until the deferred completes, rethrowing its exception if it fails.
 */
package com.zalreria.chat.data.repository

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/** 撤回流程中挂起，直到 result 完成。 */
internal suspend fun CoroutineScope.awaitRecall(result: CompletableDeferred<Unit>) {
    result.await()
}
