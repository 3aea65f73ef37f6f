/*
 * Builds a Jtwig environment from the library's default parts, except for the escape part, which
 * is replaced with one that adds Java string escaping.
 */
package name.selvaza.building.gradle_plugins.utils

import org.jtwig.environment.EnvironmentConfiguration
import org.jtwig.functions.config.DefaultJtwigFunctionList
import org.jtwig.parser.config.DefaultJtwigParserConfiguration
import org.jtwig.property.configuration.DefaultPropertyResolverConfiguration
import org.jtwig.render.config.DefaultRenderConfiguration
import org.jtwig.render.expression.calculator.enumerated.config.DefaultEnumerationListStrategyList
import org.jtwig.resource.config.DefaultResourceConfiguration
import org.jtwig.value.config.DefaultValueConfiguration

/**
 * Only the escape configuration differs from a default Jtwig setup, and the trailing map and two
 * lists are passed empty, so they add nothing.
 */
class JavaEnvironmentConfiguration : EnvironmentConfiguration(
    DefaultResourceConfiguration(),
    DefaultEnumerationListStrategyList(),
    DefaultJtwigParserConfiguration(),
    DefaultValueConfiguration(),
    DefaultRenderConfiguration(),
    JavaEscapeEngineConfiguration(),
    DefaultPropertyResolverConfiguration(),
    DefaultJtwigFunctionList(),
    emptyMap(),
    emptyList(),
    emptyList()
)
