/*
 * A source generation task that gives generated files the kt extension, as in Hello.kt.
 */
package name.selvaza.building.gradle_plugins.generate_sources.kotlin

import name.selvaza.building.gradle_plugins.generate_sources.BaseSourceGenerator
import name.selvaza.building.gradle_plugins.generate_sources.GenerateSourcesTask

open class GenerateKotlinSourcesTask : GenerateSourcesTask<BaseSourceGenerator>() {
    init {
        classFileExtension = "kt"
    }
}
