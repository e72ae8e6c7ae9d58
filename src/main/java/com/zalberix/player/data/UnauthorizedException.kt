package com.zalberix.player.data

import java.io.IOException

/** Sinaliza que o servidor rejeitou o token do dispositivo. */
class UnauthorizedException : IOException("Token do dispositivo não aceito pelo servidor")
