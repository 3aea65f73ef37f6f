/*
 * Extension members that give typed access to Gradle's Java convention, the Kotlin source set, the
 * names of source-set tasks, version state and a package name derived from the project id.
 * setupJavaExtensions adds an agent extension and makes every Test and JavaExec task add javaagent
 * jars found on its classpath.
 */
package name.selvaza.building.gradle_plugins.dsl

import groovy.lang.GroovyObject
import java.util.jar.JarFile
import javax.lang.model.SourceVersion
import name.selvaza.building.gradle_plugins.AgentExtension
import name.selvaza.building.gradle_plugins.utils.configureTasks
import name.selvaza.building.gradle_plugins.utils.doFirstOrdered
import name.selvaza.building.gradle_plugins.utils.getField
import name.selvaza.building.gradle_plugins.utils.id
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.file.FileCollection
import org.gradle.api.file.SourceDirectorySet
import org.gradle.api.plugins.JavaPluginConvention
import org.gradle.api.tasks.JavaExec
import org.gradle.api.tasks.SourceSet
import org.gradle.api.tasks.testing.Test
import org.gradle.process.JavaForkOptions

/**
 * convention.getPlugin throws when the java plugin hasn't been applied, so callers need that
 * plugin first.
 */
val Project.java: JavaPluginConvention get() = convention.getPlugin(JavaPluginConvention::class.java)

/**
 * Added by the Kotlin plugins as a convention of the source set; read through Groovy's dynamic
 * property lookup, so no compile dependency on the Kotlin plugin is needed.
 */
val SourceSet.kotlin: SourceDirectorySet get() = (this as GroovyObject).getProperty("kotlin") as SourceDirectorySet

/**
 * getTaskName leaves out the name of the main source set, so main gives generateJavaSources and
 * test gives generateTestJavaSources.
 */
val SourceSet.generateJavaSourcesTaskName: String get() = getTaskName("generate", "JavaSources")

val SourceSet.generateKotlinSourcesTaskName: String get() = getTaskName("generate", "KotlinSources")

/**
 * Gives compileKotlin for main and compileTestKotlin for test.
 */
val SourceSet.compileKotlinTaskName: String get() = getCompileTaskName("kotlin")

val SourceSet.compileKotlin2JSTaskName: String get() = getCompileTaskName("kotlin2Js")

/**
 * Reads the private field by reflection rather than through a getter. Null means no framework is
 * stored on the task.
 */
val Test.isTestFrameworkSet: Boolean get() = getField("testFramework") != null

/**
 * Project.DEFAULT_VERSION is the string a project reports when no version was ever set.
 */
val Project.isVersionSet: Boolean get() = version.toString() != Project.DEFAULT_VERSION

/**
 * Lower-cased project id whose parts are each made a valid Java identifier, e.g. "org.example.my-app"
 * gives "org.example.my_app".
 */
val Project.javaPackageName: String get() = id.toLowerCase().split('.').joinToString(".") { part ->
    val name = part.map { if (Character.isJavaIdentifierPart(it)) it else '_' }.joinToString("")
    when {
        // Empty parts, as in "a..b", and parts that start with a digit get a leading underscore,
        // so "1x" becomes "_1x". The isEmpty check comes first so name[0] can't fail.
        name.isEmpty() || !Character.isJavaIdentifierStart(name[0]) -> "_$name"
        // Keywords get a trailing underscore, so "class" becomes "class_".
        SourceVersion.isKeyword(name) -> "${name}_"
        else -> name
    }
}

/**
 * cacheIf false keeps the task's outputs out of the build cache, and upToDateWhen false makes the
 * task run every time.
 */
fun Task.disableCache() {
    outputs.cacheIf { false }
    outputs.upToDateWhen { false }
}

fun Project.setupJavaExtensions() {
    // The build script configures this as agent. Its flag is read inside the task action, so a
    // value set late in the script still counts.
    val agent = extensions.create("agent", AgentExtension::class.java)

    // The classpath is passed as a lambda so it is resolved when the task runs, not when the task
    // is configured.
    fun <T> appendAgents(task: T, classpath: () -> FileCollection) where T : Task, T : JavaForkOptions {
        task.doFirstOrdered {
            if (!agent.autoAppendAgentsFromClasspath) return@doFirstOrdered
            // A jar counts as an agent only if its manifest names a Premain-Class; a jar without a
            // manifest is skipped. An agent already in allJvmArgs isn't added twice.
            classpath().files
                .filter { it.isFile && it.name.endsWith(".jar") }
                .filter { JarFile(it).use { jar -> jar.manifest?.mainAttributes?.getValue("Premain-Class") != null } }
                .map { "-javaagent:${it.absolutePath}" }
                .filter { it !in task.allJvmArgs }
                .forEach { task.jvmArgs(it) }
        }
    }

    configureTasks(Test::class.java) { task -> appendAgents(task) { task.classpath } }
    configureTasks(JavaExec::class.java) { task -> appendAgents(task) { task.classpath } }
}
