package name.selvaza.building.gradle_plugins

import mu.KLogging
import name.selvaza.building.gradle_plugins.dsl.createDirectories
import name.selvaza.building.gradle_plugins.utils.ProjectPlugin
import org.gradle.api.Project

@Suppress("unused")
class SimpleBuildCachePlugin : ProjectPlugin() {

    override fun apply(project: Project) {
        val simpleBuildCache = project.extensions.create(SIMPLE_BUILD_CACHE_EXTENSION_NAME, SimpleBuildCacheExtension::class.java, project)

        project.afterEvaluate {
            val version = simpleBuildCache.dir.name
            // Creates the current version directory, then recursively deletes every other entry in
            // baseDir, files included, whose name differs from the encoded version. If listFiles
            // returns null, nothing is deleted.
            simpleBuildCache.dir.createDirectories()
                .parentFile
                .listFiles()
                ?.forEach {
                    if (version != it.name) {
                        it.deleteRecursively()
                    }
                }
        }
    }

    companion object : KLogging() {
        const val SIMPLE_BUILD_CACHE_EXTENSION_NAME = "simpleBuildCache"
    }

}
