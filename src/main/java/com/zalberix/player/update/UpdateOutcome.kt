package com.zalberix.player.update

/** Resultado de uma rodada de checagem. */
enum class UpdateOutcome {
    DISABLED,            // atualização automática desligada
    /**
     * The only outcome that shortens the next wait to 15 minutes.
     */
    WAITING_FOR_WINDOW,  // fora da janela permitida
    NOT_ALLOWED,         // há versão nova, porém falta liberar instalar do app
    UP_TO_DATE,          // nada a fazer
    INCOMPATIBLE,        // existe versão nova, mas exige Android mais novo
    INSTALLING,          // baixou e mandou para o instalador
    FAILED               // algo deu errado (rede, servidor…)
}
