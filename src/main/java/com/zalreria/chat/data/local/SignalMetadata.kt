/*
 * Stores one string value under a string id, as a plain key-value pair.
 */
package com.zalreria.chat.data.local

data class SignalMetadata(val id: String, val value: String)
