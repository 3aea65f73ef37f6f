/*
 * Applies a fixed set of Java build defaults to a Gradle project once the java plugin is present:
 * repositories, configuration wiring, compatibility levels, compiler flags, test setup, coverage
 * and jar manifest. apply first applies ArtifactsCacheCleanerPlugin and the Java extensions, then
 * registers one callback that runs the setup steps in a fixed order. Several steps defer their
 * work with afterEvaluateOrdered so they see what the build script declared. Test framework
 * detection reads the test classpath, through its declared dependencies or through class lookups
 * in CachedArtifactsCollection.
 */
package name.selvaza.building.gradle_plugins

import mu.KLogging
import name.selvaza.building.gradle_plugins.artifact.ArtifactsCacheCleanerPlugin
import name.selvaza.building.gradle_plugins.artifact.CachedArtifactsCollection
import name.selvaza.building.gradle_plugins.dsl.isTestFrameworkSet
import name.selvaza.building.gradle_plugins.dsl.java
import name.selvaza.building.gradle_plugins.dsl.setupJavaExtensions
import name.selvaza.building.gradle_plugins.utils.Constants
import name.selvaza.building.gradle_plugins.utils.ProjectPlugin
import name.selvaza.building.gradle_plugins.utils.afterEvaluateOrdered
import name.selvaza.building.gradle_plugins.utils.applyPlugin
import name.selvaza.building.gradle_plugins.utils.configure
import name.selvaza.building.gradle_plugins.utils.configureTasks
import name.selvaza.building.gradle_plugins.utils.createIfNotExists
import name.selvaza.building.gradle_plugins.utils.get
import name.selvaza.building.gradle_plugins.utils.id
import name.selvaza.building.gradle_plugins.utils.withPlugin
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.plugins.JavaPlugin
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.api.tasks.testing.Test
import org.gradle.api.tasks.testing.logging.TestExceptionFormat
import org.gradle.api.tasks.testing.logging.TestLogEvent
import org.gradle.api.tasks.testing.testng.TestNGOptions
import org.gradle.jvm.tasks.Jar

class JavaSettingsPlugin : ProjectPlugin() {

    companion object : KLogging() {
        /**
         * Every source set's compile-only configuration extends this one, so a dependency added
         * here is compile-only for all source sets.
         */
        const val COMPILE_ONLY_All_CONFIGURATION_NAME = "compileOnlyAll"
    }

    override fun apply(project: Project) {
        project.applyPlugin(ArtifactsCacheCleanerPlugin::class.java)
        project.setupJavaExtensions()

        // Nothing below runs unless the java plugin is applied, because the source sets and the
        // jar and test tasks come from it.
        project.withPlugin("java") {
            setupRepositories(project)
            setupConfigurations(project)
            setupCompatibility(project)
            setupJavaCompile(project)
            setupTesting(project)
            setupCoverageMetrics(project)
            setupJars(project)
        }
    }

    private fun setupRepositories(project: Project) {
        // Defaults are added only when the build script declared no repository, so any explicit
        // repository replaces both. Decided after evaluation, before the test framework detection
        // resolves the test classpath.
        project.afterEvaluateOrdered {
            val repositories = project.repositories
            if (repositories.isEmpty()) {
                repositories.mavenLocal()
                repositories.jcenter()
            }
        }
    }

    private fun setupConfigurations(project: Project) {
        // create, unlike createIfNotExists, fails if a configuration with this name already
        // exists.
        val compileOnlyAll = project.configurations.create(COMPILE_ONLY_All_CONFIGURATION_NAME) {
            it.description = "All compile-only configurations extends this configuration"
        }

        project.java.sourceSets.configure { sourceSet ->
            project.configurations.configure(sourceSet.compileOnlyConfigurationName) { configuration ->
                configuration.extendsFrom(compileOnlyAll)
            }
        }

        project.afterEvaluateOrdered {
            // An api configuration is created per source set only when none exists. It inherits
            // the compile configuration if there is one, and apiElements and implementation both
            // extend it, so api dependencies are seen by implementation and exposed to consumers.
            project.java.sourceSets.configure { sourceSet ->
                project.configurations.createIfNotExists(sourceSet.apiConfigurationName) { apiConf ->
                    project.configurations.findByName(sourceSet.compileConfigurationName)?.let { apiConf.extendsFrom(it) }
                    project.configurations.findByName(sourceSet.apiElementsConfigurationName)?.extendsFrom(apiConf)
                    project.configurations.findByName(sourceSet.implementationConfigurationName)?.extendsFrom(apiConf)
                }
            }
        }
    }

    private fun setupCompatibility(project: Project) {
        project.java.sourceCompatibility = Constants.DEFAULT_SOURCE_COMPATIBILITY
        project.java.targetCompatibility = Constants.DEFAULT_TARGET_COMPATIBILITY
    }

    private fun setupJavaCompile(project: Project) {
        project.configureTasks(JavaCompile::class.java) {
            it.options.apply {
                isDebug = true
                // These are the javac -g levels, so class files keep source file names, line
                // numbers and local variable names.
                debugOptions.debugLevel = "source,lines,vars"
                isDeprecation = true
                // An encoding the build script already set is kept; UTF-8 is only the fallback.
                encoding = encoding ?: "UTF-8"
            }
        }
    }


    private fun setupTesting(project: Project) {
        // Building the jar runs the tests first, so a failing test stops the jar from being
        // produced.
        project.tasks[JavaPlugin.JAR_TASK_NAME].dependsOn(project.tasks[JavaPlugin.TEST_TASK_NAME])
        project.configureTasks(Test::class.java) { task ->
            task.enableAssertions = true
            task.testLogging.apply {
                showStackTraces = true
                setExceptionFormat(TestExceptionFormat.FULL)
                events(TestLogEvent.FAILED, TestLogEvent.STANDARD_ERROR)
                // At info log level every test event is logged. At the default level only failures
                // and standard error are logged.
                info.events(*TestLogEvent.values())
            }
        }

        project.afterEvaluateOrdered {
            project.configureTasks(Test::class.java) { task ->
                if (task.isTestFrameworkSet) return@configureTasks

                // Declared dependencies are checked first, but only when the classpath is a
                // Configuration. If none matches, class lookup in the classpath artifacts decides.
                // TestNG wins in both checks, so a classpath holding both testng and junit yields
                // TESTNG.
                val framework = task.classpath.let { classpath ->
                    if (classpath is Configuration) {
                        val dependencies = classpath.allDependencies
                        if (dependencies.any { it.group == "org.testng" && it.name == "testng" }) return@let TestFramework.TESTNG
                        if (dependencies.any { it.group == "junit" && it.name == "junit" }) return@let TestFramework.JUNIT
                    }

                    val artifacts = CachedArtifactsCollection(classpath)
                    when {
                        artifacts.containsClass("org.testng.annotations.Test") -> TestFramework.TESTNG
                        artifacts.containsClass("org.junit.Test") -> TestFramework.JUNIT
                        else -> null
                    }
                }

                // When framework is null, the task keeps its default framework and fork settings.
                if (framework == TestFramework.TESTNG) {
                    task.useTestNG()
                    // TestNG gets one forked JVM and runs methods in parallel threads. JUnit
                    // instead forks JVMs. On 8 processors: TestNG uses 1 fork with 8 threads,
                    // while JUnit allows up to 8 forks.
                    task.maxParallelForks = 1

                    (task.options as TestNGOptions).apply {
                        parallel = "methods"
                        threadCount = Runtime.getRuntime().availableProcessors()
                    }

                } else if (framework == TestFramework.JUNIT) {
                    task.useJUnit()
                    task.maxParallelForks = Runtime.getRuntime().availableProcessors()
                }
            }
        }

    }

    private enum class TestFramework {
        TESTNG,
        JUNIT
    }


    private fun setupCoverageMetrics(project: Project) {
        project.applyPlugin(CoverageMetricsPlugin::class.java)
    }


    private fun setupJars(project: Project) {
        project.afterEvaluate {
            project.tasks.configure(Jar::class.java) {
                it.manifest.attributes.let { attributes ->
                    val key = "Automatic-Module-Name"
                    // A value set by the build script is kept. Otherwise project.id is used and
                    // also registered as a task input, so a changed id makes the jar task out of
                    // date. The input name is prefixed with this class name.
                    if (!attributes.containsKey(key)) {
                        val value = project.id
                        it.inputs.property("${JavaSettingsPlugin::class.java.name}:$key", value)
                        attributes[key] = value
                    }
                }
            }
        }
    }

}
