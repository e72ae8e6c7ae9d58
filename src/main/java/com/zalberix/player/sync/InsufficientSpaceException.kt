package com.zalberix.player.sync

import java.io.IOException

/** Falta espaço real no armazenamento para aplicar a seleção atual. */
class InsufficientSpaceException(val neededBytes: Long, val freeBytes: Long) : IOException(
    "Espaço insuficiente: faltam ${(neededBytes - freeBytes).coerceAtLeast(0) / (1024L * 1024L)} MB",
)
