package name.selvaza.building.gradle_plugins.generate_sources

import java.io.Writer
import org.gradle.api.Project

/**
 * Writes one source file, fileName in packageName, through GenerateSourcesTask.addSourceGeneration.
 */
abstract class BaseSourceGenerator(val packageName: String, val fileName: String) {
    abstract fun accept(project: Project, writer: Writer)
}
