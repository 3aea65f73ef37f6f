/*
 * Copies each resolved artifact of the packed-dependencies configuration into a build directory,
 * under the resource name that createPackedDependencyInfos computes for it. Gradle skips the task
 * when the configuration declares no dependencies. Otherwise each run wipes the output and
 * rebuilds it.
 */
package name.selvaza.building.gradle_plugins.packed_dependencies

import java.io.File
import name.selvaza.building.gradle_plugins.dsl.createParentDirectories
import name.selvaza.building.gradle_plugins.dsl.forceDeleteRecursively
import org.gradle.api.DefaultTask
import org.gradle.api.artifacts.Configuration
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

@CacheableTask
open class GeneratePackedDependenciesResourcesTask : DefaultTask() {

    init {
        description = "Generate packed dependencies resources"
        onlyIf { !packedDependenciesConfiguration.allDependencies.isEmpty() }
    }

    @get:InputFiles
    lateinit var packedDependenciesConfiguration: Configuration

    @get:OutputDirectory
    val outputDir: File by lazy { project.buildDir.resolve("generated/packed-deps-resources") }


    @TaskAction
    protected fun generateResources() {
        // Clearing first keeps files from removed artifacts out of the output. It also lets copyTo
        // succeed, since copyTo refuses by default to overwrite an existing target.
        outputDir.forceDeleteRecursively()

        val infos = createPackedDependencyInfos(packedDependenciesConfiguration, project)

        infos.forEach { info ->
            val targetFile = outputDir.resolve(info.resourceName)
            targetFile.createParentDirectories()
            info.artifactFile.copyTo(targetFile)
        }

        didWork = true
    }

}
