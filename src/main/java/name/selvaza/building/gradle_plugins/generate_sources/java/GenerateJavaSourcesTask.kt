/*
 * A source generation task that gives generated files the java extension, as in Outer$Inner.java.
 */
package name.selvaza.building.gradle_plugins.generate_sources.java

import name.selvaza.building.gradle_plugins.generate_sources.BaseSourceGenerator
import name.selvaza.building.gradle_plugins.generate_sources.GenerateSourcesTask

open class GenerateJavaSourcesTask : GenerateSourcesTask<BaseSourceGenerator>() {
    init {
        classFileExtension = "java"
    }
}
