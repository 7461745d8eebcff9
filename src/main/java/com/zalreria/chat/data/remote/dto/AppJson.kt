package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.json.Json

/** JSON of the REST bodies and socket frames: unknown keys are skipped, null defaults left out. */
val appJson = Json { ignoreUnknownKeys = true }
