package com.zalberix.player.data

import java.io.InputStream

/**
 * Téléchargement d'un média en streaming : le flux est passé au consommateur.
 */
interface MediaDownloader {
    /**
     * The open stream is passed to consume, whose result is returned.
     */
    suspend fun <T> download(token: String, url: String, consume: (InputStream) -> T): T
}
