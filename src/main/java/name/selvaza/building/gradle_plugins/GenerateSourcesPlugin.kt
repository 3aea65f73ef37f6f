/*
 * Adds, for each source set, a task that generates Java sources when the java plugin is present,
 * and one that generates Kotlin sources when kotlin or kotlin2js is present. apply registers
 * callbacks keyed on plugin ids. Each setup function creates the generation task for a set, adds
 * the task's output directory to that set's sources, and makes the set's compile tasks depend on
 * the task. After evaluation, each generation task takes its text encoding from the set's
 * JavaCompile task.
 */
package name.selvaza.building.gradle_plugins

import java.io.File

import name.selvaza.building.gradle_plugins.dsl.compileKotlin2JSTaskName
import name.selvaza.building.gradle_plugins.dsl.compileKotlinTaskName
import name.selvaza.building.gradle_plugins.dsl.generateJavaSourcesTaskName
import name.selvaza.building.gradle_plugins.dsl.generateKotlinSourcesTaskName
import name.selvaza.building.gradle_plugins.dsl.java
import name.selvaza.building.gradle_plugins.dsl.kotlin
import name.selvaza.building.gradle_plugins.generate_sources.java.GenerateJavaSourcesTask
import name.selvaza.building.gradle_plugins.generate_sources.kotlin.GenerateKotlinSourcesTask
import name.selvaza.building.gradle_plugins.utils.ProjectPlugin
import name.selvaza.building.gradle_plugins.utils.configure
import name.selvaza.building.gradle_plugins.utils.get
import name.selvaza.building.gradle_plugins.utils.withOneOfPlugin
import name.selvaza.building.gradle_plugins.utils.withPlugin

import org.gradle.api.Project
import org.gradle.api.tasks.compile.JavaCompile

open class GenerateSourcesPlugin : ProjectPlugin() {

    override fun apply(project: Project) {
        project.withPlugin("java") {
            project.setupJava()
        }
        // A project can get both setups, each with its own task and output directory.
        project.withOneOfPlugin("kotlin", "kotlin2js") {
            project.setupKotlin()
        }
    }


    private fun Project.setupJava() {
        java.sourceSets.configure { sourceSet ->
            val generateSourcesTask = tasks.create(sourceSet.generateJavaSourcesTaskName, GenerateJavaSourcesTask::class.java) { task ->
                task.description = "Generates Java sources for ${sourceSet.name} source set"

                // For the main set this is build/generated/java/main; registering it as a Java
                // srcDir makes the compile tasks pick up the generated files.
                task.outputDir = File(buildDir, "generated/java/${sourceSet.name}").absoluteFile
                sourceSet.java.srcDir(task.outputDir)
            }

            // The Kotlin compile tasks of the set also wait for the Java generation, so every
            // compiler of the set runs after the generated Java files exist.
            tasks.configure(sourceSet.compileKotlinTaskName) { it.dependsOn(generateSourcesTask) }
            tasks.configure(sourceSet.compileKotlin2JSTaskName) { it.dependsOn(generateSourcesTask) }
            tasks.configure(sourceSet.compileJavaTaskName) { it.dependsOn(generateSourcesTask) }

            // Generated text files use the encoding of the source set's Java compile task
            afterEvaluate {
                // This runs after evaluation, so an encoding set in the build script is seen; if
                // no JavaCompile task has the set's compile name, the encoding is left as it was.
                tasks.get(JavaCompile::class.java).findByName(sourceSet.compileJavaTaskName)?.let {
                    generateSourcesTask.textFilesEncoding = it.options.encoding
                }
            }
        }
    }

    /**
     * Works like setupJava, but writes to build/generated/kotlin/<set>, adds that directory to the
     * set's Kotlin sources and wires only the two Kotlin compile tasks, not compileJava.
     */
    private fun Project.setupKotlin() {
        java.sourceSets.configure { sourceSet ->
            val generateSourcesTask = tasks.create(sourceSet.generateKotlinSourcesTaskName, GenerateKotlinSourcesTask::class.java) { task ->
                task.description = "Generates Kotlin sources for ${sourceSet.name} source set"

                task.outputDir = File(buildDir, "generated/kotlin/${sourceSet.name}").absoluteFile
                sourceSet.kotlin.srcDir(task.outputDir)
            }

            tasks.configure(sourceSet.compileKotlinTaskName) { it.dependsOn(generateSourcesTask) }
            tasks.configure(sourceSet.compileKotlin2JSTaskName) { it.dependsOn(generateSourcesTask) }

            // Generated text files use the encoding of the source set's Java compile task
            afterEvaluate {
                tasks.get(JavaCompile::class.java).findByName(sourceSet.compileJavaTaskName)?.let {
                    generateSourcesTask.textFilesEncoding = it.options.encoding
                }
            }
        }
    }

}
