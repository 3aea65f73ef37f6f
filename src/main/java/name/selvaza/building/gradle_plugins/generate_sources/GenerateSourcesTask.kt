/*
 * A Gradle task that empties and recreates its output directory, then runs registered actions that
 * write generated files into it. Each registration overload, whether it takes a Kotlin lambda, a
 * Consumer or a Groovy Closure, ends up appending a doLast action that receives outputDir. The
 * text and source overloads add a buffered writer in textFilesCharset, opened at a path under
 * outputDir. Gradle runs the @TaskAction before doLast actions, so every generator writes into a
 * freshly emptied directory.
 */
package name.selvaza.building.gradle_plugins.generate_sources

import groovy.lang.Closure
import groovy.lang.DelegatesTo

import java.io.File
import java.io.Writer
import java.nio.charset.Charset
import java.util.function.Consumer

import name.selvaza.building.gradle_plugins.dsl.createDirectories
import name.selvaza.building.gradle_plugins.dsl.createParentDirectories
import name.selvaza.building.gradle_plugins.dsl.forceDeleteRecursively
import name.selvaza.building.gradle_plugins.dsl.disableCache
import name.selvaza.building.gradle_plugins.dsl.javaPackageName
import name.selvaza.building.gradle_plugins.utils.delegateCall

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

open class GenerateSourcesTask<SourceGeneratorType: BaseSourceGenerator> : DefaultTask() {

    init {
        disableCache()
    }


    @OutputDirectory
    lateinit var outputDir: File

    /**
     * Must be set before any addSourceGeneration call, because the file path is built when the
     * call is made, not when the task runs.
     */
    lateinit var classFileExtension: String

    var textFilesEncoding: String? = null

    val textFilesCharset: Charset
        get() {
            // A null encoding falls back to UTF-8; an unknown name makes Charset.forName throw
            // when a file is written.
            val encoding = textFilesEncoding ?: "UTF-8"
            return Charset.forName(encoding)
        }


    @TaskAction
    protected fun createOutputDirectory() {
        // Deleting first keeps files written by earlier runs from outlasting generators that were
        // removed or renamed.
        outputDir.forceDeleteRecursively()
            .createDirectories()
    }


    fun addSourcesGeneration(action: (File) -> Unit) {
        doLast {
            action(outputDir)
            // Marks the task as having done work once any registered action has finished.
            didWork = true
        }
    }

    fun addSourcesGeneration(action: Consumer<File>) {
        addSourcesGeneration {
            action.accept(it)
        }
    }

    fun addSourcesGeneration(@DelegatesTo(GenerateSourcesTask::class, strategy = Closure.DELEGATE_FIRST) action: Closure<*>) {
        addSourcesGeneration {
            action.delegateCall(this, it)
        }
    }


    fun addTextResourceGeneration(fileRelativePath: String, action: (Writer) -> Unit) {
        addSourcesGeneration { outputDir ->
            val file = outputDir.resolve(fileRelativePath).absoluteFile
            logger.info("Generating {}", file)
            // Missing parent directories are created first; use closes the writer even if the
            // action throws, which flushes the buffer.
            file.createParentDirectories()
                .outputStream()
                .writer(textFilesCharset)
                .buffered()
                .use(action)
        }
    }

    fun addTextResourceGeneration(fileRelativePath: String, action: Consumer<Writer>) {
        addTextResourceGeneration(fileRelativePath) {
            action.accept(it)
        }
    }

    fun addTextResourceGeneration(fileRelativePath: String, @DelegatesTo(GenerateSourcesTask::class, strategy = Closure.DELEGATE_FIRST) action: Closure<*>) {
        addTextResourceGeneration(fileRelativePath) {
            action.delegateCall(this, it)
        }
    }


    fun addSourceGeneration(packageName: String, fileName: String, action: (Writer) -> Unit) {
        addTextResourceGeneration(buildString {
            if (packageName.isNotEmpty()) {
                append(packageName.replace('.', '/')).append('/')
            }
            // Dots in the file name become '$', so package "a.b", file "Outer.Inner" and extension
            // "kt" give "a/b/Outer$Inner.kt"; an empty package puts the file at the root of
            // outputDir.
            append(fileName.replace('.', '$')).append('.').append(classFileExtension)
        }, action)
    }

    fun addSourceGeneration(fileName: String, action: (Writer) -> Unit) {
        addSourceGeneration(project.javaPackageName, fileName, action)
    }

    fun addSourceGeneration(packageName: String, fileName: String, action: Consumer<Writer>) {
        addSourceGeneration(packageName, fileName) {
            action.accept(it)
        }
    }

    fun addSourceGeneration(fileName: String, action: Consumer<Writer>) {
        addSourceGeneration(project.javaPackageName, fileName, action)
    }

    fun addSourceGeneration(packageName: String, fileName: String, @DelegatesTo(GenerateSourcesTask::class, strategy = Closure.DELEGATE_FIRST) action: Closure<*>) {
        addSourceGeneration(packageName, fileName) {
            action.delegateCall(this, it)
        }
    }

    fun addSourceGeneration(fileName: String, @DelegatesTo(GenerateSourcesTask::class, strategy = Closure.DELEGATE_FIRST) action: Closure<*>) {
        addSourceGeneration(project.javaPackageName, fileName, action)
    }

    fun addSourceGeneration(generator: SourceGeneratorType) {
        // The generator's packageName and fileName are read now, at registration, while accept
        // runs later with the project and the open writer.
        addSourceGeneration(generator.packageName, generator.fileName) {
            generator.accept(project, it)
        }
    }

}
