/*
 * Keeps the update prompt's two button contents as single shared composable lambdas.
 */
package com.zalreria.chat.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels of the update prompt
object UpdatePromptButtons {
    /**
     * The RowScope receiver matches a Material3 Button's content slot.
     */
    internal val laterButton: @Composable RowScope.() -> Unit = { Text("\u6682\u4e0d\u66f4\u65b0") }
    internal val updateButton: @Composable RowScope.() -> Unit = { Text("\u66f4\u65b0") }
}
