/*
 * Tests JavaSettingsPlugin in two ways. Real gradle builds of fixture projects check the jar
 * manifest, the JaCoCo report, classpath agents and TestNG runs. ProjectBuilder projects,
 * evaluated in memory, check how the test framework, the parallel forks and the default
 * repositories are chosen.
 */
package name.selvaza.building.gradle_plugins

import java.io.File
import java.util.jar.JarFile
import org.gradle.api.Project
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.tasks.testing.Test
import org.gradle.api.tasks.testing.testng.TestNGOptions
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test as JUnitTest

class JavaSettingsPluginTest {

    /**
     * The shared head of the fixture scripts. Its group org.example and the root project name demo
     * make up the expected module name org.example.demo.
     */
    private val javaProject = GradleBuild.BUILDSCRIPT + """
        apply plugin: 'java'
        apply plugin: name.selvaza.building.gradle_plugins.JavaSettingsPlugin
        group = 'org.example'
        repositories { mavenCentral() }
    """.trimIndent() + "\n"

    @JUnitTest
    fun `builds a JUnit project with its manifest, coverage report and classpath agents`() {
        // The fixture builds its own agent: a premain source set packed into agent.jar with a
        // Premain-Class manifest and placed on the test runtime classpath.
        val dir = GradleBuild.fixture(
            "settings.gradle" to "rootProject.name = 'demo'",
            "build.gradle" to javaProject + """
                sourceSets { premain }
                task agentJar(type: Jar) {
                    baseName = 'agent'
                    from sourceSets.premain.output
                    manifest { attributes 'Premain-Class': 'org.example.Agent' }
                }
                dependencies {
                    testCompile 'junit:junit:4.13.2'
                    testRuntime files(agentJar.archivePath) { builtBy agentJar }
                }
                agent { autoAppendAgentsFromClasspath = !project.hasProperty('noAgent') }
            """.trimIndent(),
            "src/premain/java/org/example/Agent.java" to """
                package org.example;
                public class Agent { public static void premain(String args) { System.setProperty("demo.agent", "loaded"); } }
            """.trimIndent(),
            "src/main/java/org/example/Demo.java" to """
                package org.example;
                public class Demo { public static int twice(int x) { return 2 * x; } }
            """.trimIndent(),
            "src/test/java/org/example/DemoTest.java" to """
                package org.example;
                import java.nio.file.*;
                public class DemoTest {
                    @org.junit.Test public void twice() throws Exception {
                        org.junit.Assert.assertEquals(4, Demo.twice(2));
                        Files.write(Paths.get("build/agent.txt"), String.valueOf(System.getProperty("demo.agent")).getBytes());
                    }
                }
            """.trimIndent()
        )

        // build runs DemoTest, which writes the demo.agent property set by the agent's premain
        // into build/agent.txt.
        GradleBuild.run(dir, "build")

        val manifest = JarFile(dir.resolve("build/libs/demo.jar")).use { it.manifest.mainAttributes }
        // The jar manifest must carry an Automatic-Module-Name made of the group and the project
        // name.
        assertEquals("org.example.demo", manifest.getValue("Automatic-Module-Name"))
        // The JaCoCo XML report for the test task must exist after build and cover Demo.
        assertTrue(dir.resolve("build/reports/jacoco/test/jacocoTestReport.xml").readText().contains("org/example/Demo"))
        // "loaded" shows the agent jar was found on the classpath and passed as -javaagent.
        assertEquals("loaded", dir.resolve("build/agent.txt").readText())

        // cleanTest makes the tests run again. With noAgent the flag is false, no agent is added,
        // and String.valueOf turns the missing property into "null".
        GradleBuild.run(dir, "cleanTest", "test", "-PnoAgent")
        assertEquals("null", dir.resolve("build/agent.txt").readText())
    }

    @JUnitTest
    fun `runs TestNG tests under TestNG`() {
        val dir = GradleBuild.fixture(
            "build.gradle" to javaProject + "dependencies { testCompile 'org.testng:testng:6.14.3' }",
            "src/test/java/org/example/NgTest.java" to """
                package org.example;
                public class NgTest { @org.testng.annotations.Test public void works() { } }
            """.trimIndent()
        )

        // The fixture declares only TestNG, so the tests must run under TestNG.
        GradleBuild.run(dir, "test")

        // A result file with the TestNG method as a testcase shows TestNG ran it.
        assertTrue(dir.resolve("build/test-results/test/TEST-org.example.NgTest.xml").readText().contains("testcase name=\"works\""))
    }

    /**
     * Builds an in-memory project with java and the plugin, applies the caller's setup before
     * evaluate so afterEvaluate code sees it, and returns its test task.
     */
    private fun project(configure: Project.() -> Unit): Test {
        val project = ProjectBuilder.builder().build()
        project.pluginManager.apply("java")
        project.pluginManager.apply(JavaSettingsPlugin::class.java)
        project.configure()
        (project as ProjectInternal).evaluate()
        return project.tasks.getByName("test") as Test
    }

    /**
     * The JUnit 4 jar from this test's own classpath, added as a plain file so JUnit can be found
     * only through its classes.
     */
    private val junitJar = System.getProperty("java.class.path").split(File.pathSeparatorChar).first { "junit-4" in it }

    @JUnitTest
    fun `chooses the test framework from declared dependencies, then from classes, and keeps the build's choice`() {
        // The TestNG dependency is declared, and the task's classpath is set to the configuration
        // that resolves it.
        val byDependency = project {
            dependencies.add("testCompile", "org.testng:testng:6.14.3")
            (tasks.getByName("test") as Test).classpath = configurations.getByName("testRuntimeClasspath")
        }
        // Choosing TestNG from the dependency shows up as TestNG options with methods run in
        // parallel inside a single fork.
        assertEquals("methods", (byDependency.options as TestNGOptions).parallel)
        assertEquals(1, byDependency.maxParallelForks)

        val byClass = project { dependencies.add("testCompile", files(junitJar)) }
        // JUnit found through its classes gives one fork per available processor.
        assertEquals(Runtime.getRuntime().availableProcessors(), byClass.maxParallelForks)

        // useTestNG in the build's own setup must stay in force, with TestNG's single fork, even
        // with JUnit on the classpath.
        val chosenByBuild = project {
            dependencies.add("testCompile", files(junitJar))
            (tasks.getByName("test") as Test).useTestNG()
        }
        assertTrue(chosenByBuild.options is TestNGOptions)
        assertEquals(1, chosenByBuild.maxParallelForks)
    }

    @JUnitTest
    fun `adds default repositories only to a build that declares none`() {
        // With no repository declared, Maven local and JCenter are added, in that order.
        assertEquals(listOf("MavenLocal", "BintrayJCenter"), project { }.project.repositories.map { it.name })

        val declared = project { repositories.maven { it.setUrl("file:///repo") } }.project
        // A declared repository leaves the list as it is; the file URL prints normalized as
        // file:/repo.
        assertEquals(listOf("file:/repo"), declared.repositories.map { (it as MavenArtifactRepository).url.toString() })
    }

}
