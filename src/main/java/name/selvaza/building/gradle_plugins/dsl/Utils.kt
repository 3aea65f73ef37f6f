/*
 * String, file and HTTP helpers: URI component coding, directory creation and deletion that throw
 * on failure, and the charset of an HTTP response.
 */
package name.selvaza.building.gradle_plugins.dsl

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.Charset
import java.nio.file.Files
import java.time.Duration

val DEFAULT_IO_TIMEOUT: Duration = Duration.ofSeconds(30)

fun String?.default(): String = this ?: ""

/**
 * Encodes as JavaScript's encodeURIComponent does: letters, digits and -_.!~*'() stay, everything
 * else becomes %XX of its UTF-8 bytes.
 */
fun encodeURIComponent(text: String): String = URLEncoder.encode(text, "UTF-8")
    .replace("+", "%20")
    .replace("%21", "!")
    .replace("%27", "'")
    .replace("%28", "(")
    .replace("%29", ")")
    .replace("%7E", "~")

/**
 * URLDecoder turns + into a space. Escaping + first keeps it as a literal plus, so "a+b" decodes
 * to "a+b".
 */
fun String.decodeURIComponent(): String = URLDecoder.decode(replace("+", "%2B"), "UTF-8")

fun File.createDirectories(): File = apply { Files.createDirectories(toPath()) }

/**
 * absoluteFile gives a relative name a parent. A path with no parent is left alone.
 */
fun File.createParentDirectories(): File = apply { absoluteFile.parentFile?.createDirectories() }

fun File.forceDeleteRecursively(): File = apply {
    if (!deleteRecursively()) throw IOException("Unable to delete $this")
}

/**
 * A Content-Type of text/html; charset="ISO-8859-1" gives ISO-8859-1. With no header or no charset
 * parameter, the result is UTF-8.
 */
fun HttpURLConnection.getContentCharset(): Charset = contentType
    ?.split(';')
    ?.map { it.trim() }
    ?.find { it.startsWith("charset=", true) }
    ?.substringAfter('=')
    ?.trim('"', ' ')
    ?.let { Charset.forName(it) }
    ?: Charsets.UTF_8
