package com.zalberix.player.cache

import com.zalberix.player.data.ConfigItem
import java.io.IOException

/** O arquivo baixado não confere com o checksum ou o tamanho esperado. */
class ChecksumMismatchException(item: ConfigItem) :
    IOException("Checksum divergente ao baixar \"${item.name}\" (mídia ${item.mediaId})")
