package com.zalberix.player.update

import java.io.IOException

/** Falha na verificação de integridade da atualização. */
class UpdateIntegrityException(message: String) : IOException(message)
