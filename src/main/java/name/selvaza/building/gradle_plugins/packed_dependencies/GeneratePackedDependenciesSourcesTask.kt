/*
 * Renders a Java class-loader source from a Jtwig template on the classpath and writes it under
 * the output directory at its package path. The template receives the package name, the fixed
 * simple class name, the visibility flag and the sorted resource names. Those names come from
 * createPackedDependencyInfos, the same function the resources task uses, so the generated class
 * names exactly the files that task copies. Like that task, this one is skipped when the
 * configuration has no dependencies, and it wipes its output before writing.
 */
package name.selvaza.building.gradle_plugins.packed_dependencies

import java.io.File
import name.selvaza.building.gradle_plugins.dsl.createParentDirectories
import name.selvaza.building.gradle_plugins.dsl.forceDeleteRecursively
import name.selvaza.building.gradle_plugins.dsl.javaPackageName
import name.selvaza.building.gradle_plugins.utils.JavaEnvironmentConfiguration
import org.gradle.api.DefaultTask
import org.gradle.api.artifacts.Configuration
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import org.jtwig.JtwigModel
import org.jtwig.JtwigTemplate

@CacheableTask
open class GeneratePackedDependenciesSourcesTask : DefaultTask() {

    init {
        description = "Generate packed dependencies Java sources"
        onlyIf { !packedDependenciesConfiguration.allDependencies.isEmpty() }
    }

    private var packageNameField: String? = null

    // Falls back to the project's Java package name unless set explicitly
    @get:Input
    var packageName: String
        get() = packageNameField ?: project.javaPackageName
        set(value) {
            packageNameField = value
        }

    @get:Input
    val classLoaderClassSimpleName = "PackedDependenciesClassLoader"

    @get:Input
    var isPublicClass = false

    @get:InputFiles
    lateinit var packedDependenciesConfiguration: Configuration

    @get:OutputDirectory
    val outputDir: File by lazy { project.buildDir.resolve("generated/packed-deps-sources") }


    @TaskAction
    protected fun generateSources() {
        outputDir.forceDeleteRecursively()

        generatePackedDependenciesClassLoader();

        didWork = true
    }

    private fun generatePackedDependenciesClassLoader() {
        // With packageName "com.example.app", the file becomes
        // outputDir/com/example/app/PackedDependenciesClassLoader.java.
        outputDir
            .resolve(packageName.replace('.', '/'))
            .resolve(classLoaderClassSimpleName + ".java")
            .createParentDirectories()
            .outputStream()
            .use { outputStream ->
                val template = JtwigTemplate.classpathTemplate("${javaClass.`package`.name.replace('.', '/')}/PackedDependenciesClassLoader.twig", JavaEnvironmentConfiguration())
                val model = JtwigModel
                    .newModel()
                    .with("packageName", packageName)
                    .with("simpleClassName", classLoaderClassSimpleName)
                    .with("isPublicClass", isPublicClass)

                val infos = createPackedDependencyInfos(packedDependenciesConfiguration, project)
                // Only resource names reach the template, not files. Because the list is
                // deduplicated and sorted, the rendered source stays the same across runs for the
                // same artifacts.
                model.with("resourceNames", infos.map { it.resourceName })

                template.render(model, outputStream)
            }
    }

}
