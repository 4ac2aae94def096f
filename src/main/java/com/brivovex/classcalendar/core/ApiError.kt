package com.brivovex.classcalendar.core

/** 接口错误：code 为 HTTP 状态码（本地错误为 0），message 是可以直接给用户看的文字 */
class ApiError(val code: Int, message: String) : Exception(message)
