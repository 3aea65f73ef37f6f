/*
 * Extends Jtwig's default escape engines with a Java engine under the name "java", and names
 * "none" and "java" as the configuration's two modes.
 */
package name.selvaza.building.gradle_plugins.utils

import com.google.common.collect.ImmutableMap
import org.jtwig.escape.EscapeEngine
import org.jtwig.escape.config.DefaultEscapeEngineConfiguration
import org.jtwig.escape.config.EscapeEngineConfiguration

/**
 * ImmutableMap.Builder rejects duplicate keys when it builds, so this works only while the default
 * map has no "java" entry.
 */
class JavaEscapeEngineConfiguration : EscapeEngineConfiguration(
    "none",
    "java",
    ImmutableMap.builder<String, EscapeEngine>()
        .putAll(DefaultEscapeEngineConfiguration().escapeEngineMap!!)
        .put("java", JavaEscapeEngine)
        .build()!!
)
