package com.zalberix.player.errors

import com.zalberix.player.cache.ChecksumMismatchException
import com.zalberix.player.data.ApiException
import com.zalberix.player.data.UnauthorizedException
import com.zalberix.player.sync.InsufficientSpaceException
import com.zalberix.player.update.UpdateIntegrityException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.json.JSONException

/**
 * Traduz exceções técnicas em frases curtas e acionáveis para exibir na TV.
 *
 * As mensagens abaixo dizem o que aconteceu e o que fazer, sem stack trace nem jargão.
 */
object ErrorMessages {

    // Valores inteiros dos códigos de erro de PlaybackException.
    private const val IO_FILE_NOT_FOUND = 2005
    /**
     * These ints must match the player library's codes exactly. A code that matches none of them
     * falls into the generic branch with its name.
     */
    private const val PARSING_CONTAINER_MALFORMED = 3001
    private const val PARSING_MANIFEST_MALFORMED = 3002
    private const val PARSING_CONTAINER_UNSUPPORTED = 3003
    private const val DECODER_INIT_FAILED = 4001
    private const val DECODING_FORMAT_EXCEEDS_CAPABILITIES = 4004
    private const val DECODING_FAILED = 4003
    private const val DECODING_FORMAT_UNSUPPORTED = 4005

    /**
     * The first matching branch wins. UnknownHostException, SocketTimeoutException,
     * ConnectException and SSLException are all IOException subclasses, so they must stay above
     * the IOException branch or they would get the generic communication message.
     */
    fun describe(error: Throwable): String = when (error) {
        is UnknownHostException ->
            "Sem acesso à internet ou o endereço do servidor não foi encontrado. Verifique a rede da TV."

        is SocketTimeoutException ->
            "O servidor demorou demais para responder. Se ele estava inativo, aguarde cerca de 1 minuto."

        is ConnectException ->
            "Não foi possível conectar ao servidor. Verifique a internet da TV."

        is SSLException ->
            "Falha na conexão segura com o servidor. Confira se a data e a hora da TV estão corretas."

        is UnauthorizedException ->
            "Este aparelho não é mais reconhecido pelo servidor (removido ou desativado no painel)."

        is ApiException -> when {
            // Any 5xx gets the retry wording, e.g. 503 gives "O servidor encontrou um erro (HTTP
            // 503). Tentarei de novo."
            error.code >= 500 -> "O servidor encontrou um erro (HTTP ${error.code}). Tentarei de novo."
            error.code == 404 -> "Item não encontrado no servidor (HTTP 404)."
            else -> "O servidor recusou o pedido (HTTP ${error.code})."
        }

        is InsufficientSpaceException ->
            "Não há espaço na TV para baixar o conteúdo novo (${error.message?.removePrefix("Espaço insuficiente: ") ?: "falta espaço"}). " +
                "Continuo exibindo o anterior; apague mídias grandes que não usa mais ou use arquivos menores."

        is ChecksumMismatchException, is UpdateIntegrityException ->
            "Um arquivo chegou corrompido e foi descartado. Tentarei baixar de novo."

        is JSONException, is IllegalArgumentException ->
            "O servidor enviou uma resposta inesperada."

        is IOException ->
            "Falha de comunicação com o servidor: ${error.message ?: error.javaClass.simpleName}."

        else ->
            "Erro inesperado (${error.javaClass.simpleName}${error.message?.let { ": $it" }.orEmpty()})."
    }

    /** Prefixa a descrição do erro com um rótulo de contexto. */
    fun describe(context: String, error: Throwable): String = "$context: ${describe(error)}"

    /**
     * Traduz um erro de REPRODUÇÃO do player pra uma frase curta e leiga pra a TV: explica o PORQUÊ
     * (vídeo/codec/arquivo) e o que fazer. Retorna só o trecho factual (sem artigo nem ponto final).
     * Recebe os códigos como int.
     */
    fun playbackFailure(errorCode: Int, errorCodeName: String): String = when (errorCode) {
        // Codes not listed here go to the else branch, which shows errorCodeName, e.g. "falha ao
        // reproduzir o vídeo (NAME)".
        IO_FILE_NOT_FOUND ->
            "o arquivo do vídeo não está mais no aparelho (será baixado de novo)"

        PARSING_CONTAINER_MALFORMED,
        PARSING_MANIFEST_MALFORMED,
        PARSING_CONTAINER_UNSUPPORTED,
        ->
            "o arquivo de vídeo está num formato que o aparelho não reconhece ou está incompleto. " +
                "Reenvie o vídeo"

        DECODER_INIT_FAILED,
        DECODING_FORMAT_EXCEEDS_CAPABILITIES,
        DECODING_FAILED,
        DECODING_FORMAT_UNSUPPORTED,
        ->
            "este aparelho não consegue tocar este vídeo (formato ou tamanho acima do que ele " +
                "aguenta; por exemplo HEVC/H.265, 4K ou HDR). Reenvie em H.264 de até 1080p"

        else ->
            "falha ao reproduzir o vídeo ($errorCodeName)"
    }
}
