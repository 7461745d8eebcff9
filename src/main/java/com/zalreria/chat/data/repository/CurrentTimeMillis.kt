/*
 * Supplies the current wall-clock time in milliseconds as a function object.
 */
package com.zalreria.chat.data.repository

private object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
