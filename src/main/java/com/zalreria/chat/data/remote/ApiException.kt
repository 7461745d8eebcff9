package com.zalreria.chat.data.remote

/**
 * HTTP API 返回错误时抛出。[status] 是 HTTP 状态码，[code] 是服务器给的错误码
 * （服务器没给时为 `http_<状态码>`）。
 */
class ApiException(val status: Int, val code: String, override val message: String) : Exception(message)
