package com.zalberix.player.update

/** Resultado da verificação de atualização. */
sealed interface UpdateCheck {
    /** A release publicada tem versionCode maior que a instalada e é compatível com o aparelho. */
    data class Available(val release: Release) : UpdateCheck

    /** Já está na release mais recente (ou mais nova). */
    data object UpToDate : UpdateCheck

    /** Existe release mais nova, mas ela exige um Android mais novo que o do aparelho. */
    data class Incompatible(val release: Release, val deviceSdk: Int) : UpdateCheck
}
