/*
 * Holds the three send states: in progress, sent, or failed.
 */
package com.zalreria.chat.data.model

enum class SendStatus { SENDING, SENT, FAILED }
