/*
 * Escapes Jtwig output as Java string-literal content through commons-lang3, and returns null for
 * null input.
 */
package name.selvaza.building.gradle_plugins.utils

import org.apache.commons.lang3.StringEscapeUtils
import org.jtwig.escape.EscapeEngine

object JavaEscapeEngine : EscapeEngine {
    @Suppress("DEPRECATION")
    override fun escape(input: String?): String? {
        return StringEscapeUtils.escapeJava(input)
    }
}
