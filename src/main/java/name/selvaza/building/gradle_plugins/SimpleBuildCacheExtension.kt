/*
 * Describes where the simple build cache lives: a base directory plus a subdirectory per version.
 */
package name.selvaza.building.gradle_plugins

import java.io.File
import name.selvaza.building.gradle_plugins.dsl.encodeURIComponent
import org.gradle.api.Project

open class SimpleBuildCacheExtension(project: Project) {
    companion object {
        private const val DEFAULT_VERSION = "1"
    }

    var baseDir: File = project.projectDir.resolve("build-cache")
        set(value) {
            field = value.absoluteFile
        }

    var version: Any = DEFAULT_VERSION

    /**
     * Recomputed on each read, so later changes to version or baseDir move it; any version object
     * is turned into a string and encoded.
     */
    val dir: File get() = run {
        baseDir.resolve(encodeURIComponent(version.toString()))
    }
}
