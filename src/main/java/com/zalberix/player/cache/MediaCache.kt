package com.zalberix.player.cache

import com.zalberix.player.data.ConfigItem
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale

/**
 * Cache em disco dos arquivos de mídia. Cada download é verificado por checksum
 * antes de virar "válido".
 */
class MediaCache(private val dir: File) {

    init {
        dir.mkdirs()
    }

    /** Arquivo deste item no cache (um por versão do conteúdo, pelo checksum). */
    fun fileFor(item: ConfigItem): File {
        // Only the first 16 checksum characters name the version, so a changed checksum gives a
        // new file name.
        val version = item.checksum?.take(16) ?: "sem-checksum"
        val ext = extensionOf(item)
        return File(dir, "${item.mediaId}-$version.$ext")
    }

    /** True se o arquivo deste item já está baixado e íntegro no tamanho esperado. */
    fun isCached(item: ConfigItem): Boolean {
        if (!item.hasFile) return true // WEB/WIDGET não têm arquivo
        val f = fileFor(item)
        // A fileSize of zero or less means the size is unknown, so any existing file counts as
        // cached.
        return f.isFile && (item.fileSize <= 0 || f.length() == item.fileSize)
    }

    /**
     * Grava os bytes de [input] já confirmando o checksum SHA-256 e o tamanho. Não grava em
     * caso de divergência nem deixa arquivo parcial no cache (grava em .part e renomeia).
     */
    fun store(item: ConfigItem, input: InputStream): File {
        val target = fileFor(item)
        // Bytes go to a .part sibling first, so the target name only ever holds a verified,
        // complete file.
        val partial = File(dir, target.name + PART_SUFFIX)
        val digest = MessageDigest.getInstance("SHA-256")
        var size = 0L
        try {
            FileOutputStream(partial).use { out ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buf)
                    if (read < 0) break
                    digest.update(buf, 0, read)
                    out.write(buf, 0, read)
                    size += read
                }
            }
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            // A null checksum skips the hash check; hex case is ignored.
            val checksumOk = item.checksum == null || item.checksum.equals(actual, ignoreCase = true)
            val sizeOk = item.fileSize <= 0 || item.fileSize == size
            if (!checksumOk || !sizeOk) throw ChecksumMismatchException(item)
            if (target.exists()) target.delete()
            if (!partial.renameTo(target)) throw IOException("Não foi possível gravar ${target.name}")
            return target
        } catch (e: Exception) {
            partial.delete() // nunca deixa parcial para trás
            throw e
        }
    }

    /** Remove do cache tudo que não pertence mais à playlist atual. */
    fun retainOnly(items: List<ConfigItem>) {
        // Names come from fileFor, so stale checksum versions and leftover .part files are deleted
        // too.
        val keep = items.map { fileFor(it).name }.toSet()
        dir.listFiles()?.forEach { file ->
            if (file.isFile && file.name !in keep) file.delete()
        }
    }

    private fun extensionOf(item: ConfigItem): String {
        val fromName = item.name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        // For example, "clip.MP4" gives "mp4"; longer or non-alphanumeric endings use the
        // fallback.
        if (fromName.length in 1..5 && fromName.all { it.isLetterOrDigit() }) return fromName
        return if (item.isVideo) "mp4" else "img"
    }

    companion object {
        const val PART_SUFFIX = ".part"
    }
}
