package com.zalberix.player.data

import java.io.IOException

/** Falha de uma chamada à API, com o código HTTP. */
class ApiException(val code: Int, message: String) : IOException("HTTP $code: $message")
