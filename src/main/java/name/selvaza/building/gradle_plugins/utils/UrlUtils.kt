/*
 * Downloads the body of a URL as text over HttpURLConnection, following redirects, and fails on
 * HTTP error statuses.
 */
package name.selvaza.building.gradle_plugins.utils

import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import name.selvaza.building.gradle_plugins.dsl.DEFAULT_IO_TIMEOUT
import name.selvaza.building.gradle_plugins.dsl.getContentCharset

fun URL.getHttpBody(): String {
    val connection = openConnection() as HttpURLConnection
    connection.apply {
        connectTimeout = DEFAULT_IO_TIMEOUT.toMillis().toInt()
        // The read timeout is ten times the connect timeout, for example 30 s when
        // DEFAULT_IO_TIMEOUT is 3 s.
        readTimeout = DEFAULT_IO_TIMEOUT.toMillis().toInt() * 10
        useCaches = false
        instanceFollowRedirects = true
    }

    connection.connect()
    try {
        // Any status of 400 or above, client or server error, throws before the body is read.
        if (connection.responseCode >= 400) {
            throw IllegalStateException("Error getting HTTP body of $this: status ${connection.responseCode} ${connection.responseMessage}")
        }

        val stream = connection.errorStream ?: connection.inputStream
        val charset = connection.getContentCharset()
        return InputStreamReader(stream, charset).use { it.readText() }
    } finally {
        // Disconnecting in finally frees the connection whether reading succeeded or threw.
        connection.disconnect()
    }
}
