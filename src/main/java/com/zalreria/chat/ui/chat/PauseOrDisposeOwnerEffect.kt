/*
 * Serves as the result of a resume-pause lifecycle effect's pause block; Compose calls
 * runPauseOrOnDisposeEffect when the lifecycle pauses or the effect leaves composition.
 */
package com.zalreria.chat.ui.chat

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Pause-or-dispose result that releases nothing.
 */
class PauseOrDisposeOwnerEffect(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
    }
}
