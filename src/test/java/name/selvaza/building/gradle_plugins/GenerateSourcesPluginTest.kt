/*
 * Tests GenerateSourcesPlugin in two ways. Full gradle builds run on temporary fixture folders,
 * where generated Java and Kotlin sources must compile and pass the fixture's own JUnit tests. A
 * ProjectBuilder project then has its generate task run directly to check file naming, the default
 * package and the encoding of the written files.
 */
package name.selvaza.building.gradle_plugins

import name.selvaza.building.gradle_plugins.generate_sources.java.GenerateJavaSourcesTask
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GenerateSourcesPluginTest {

    /**
     * Appended to fixture scripts so their JUnit tests compile. The build fails if the generated
     * code doesn't behave as the fixture's test expects.
     */
    private val test = "dependencies { testCompile 'junit:junit:4.13.2' }\n"

    @Test
    fun `generated Java class and resource are compiled and removed with their generator`() {
        // The build script adds one Java class and, unless dropInfo is given, one text resource.
        val dir = GradleBuild.fixture(
            "settings.gradle" to "rootProject.name = 'demo'",
            "build.gradle" to GradleBuild.BUILDSCRIPT + """
                apply plugin: 'java'
                apply plugin: name.selvaza.building.gradle_plugins.GenerateSourcesPlugin
                group = 'org.example'
                repositories { mavenCentral() }
                generateJavaSources.addSourceGeneration('Version') { w ->
                    w.write('package org.example.demo; public class Version { public static String get() { return "1.2"; } }')
                }
                if (!project.hasProperty('dropInfo')) {
                    generateJavaSources.addTextResourceGeneration('x/info.txt') { w -> w.write('info') }
                }
            """.trimIndent() + "\n" + test,
            "src/test/java/org/example/demo/VersionTest.java" to """
                package org.example.demo;
                public class VersionTest { @org.junit.Test public void get() { org.junit.Assert.assertEquals("1.2", Version.get()); } }
            """.trimIndent()
        )

        // build compiles Version into the main classes and runs VersionTest against it, so the
        // generated class must work from hand-written code.
        GradleBuild.run(dir, "build")
        assertTrue(dir.resolve("build/classes/java/main/org/example/demo/Version.class").isFile)
        // Text resources are written into the same generated folder as the sources, here
        // build/generated/java/main.
        assertEquals("info", dir.resolve("build/generated/java/main/x/info.txt").readText())

        // -PdropInfo removes the resource generation from the script, so the second build must
        // delete the file left by the first.
        GradleBuild.run(dir, "build", "-PdropInfo")
        assertFalse(dir.resolve("build/generated/java/main/x/info.txt").exists())
    }

    @Test
    fun `generated Kotlin function is compiled`() {
        // Writes its own buildscript block, holding both the Kotlin Gradle plugin and PLUGINS,
        // instead of using BUILDSCRIPT.
        val dir = GradleBuild.fixture(
            "build.gradle" to """
                buildscript {
                    repositories { mavenCentral() }
                    dependencies {
                        classpath 'org.jetbrains.kotlin:kotlin-gradle-plugin:1.3.31'
                        classpath ${GradleBuild.PLUGINS}
                    }
                }
                apply plugin: 'kotlin'
                apply plugin: name.selvaza.building.gradle_plugins.GenerateSourcesPlugin
                repositories { mavenCentral() }
                dependencies { compile 'org.jetbrains.kotlin:kotlin-stdlib:1.3.31' }
                generateKotlinSources.addSourceGeneration('org.example', 'Hello') { w -> w.write('package org.example\nfun hello() = "hi"') }
            """.trimIndent() + "\n" + test,
            "src/main/kotlin/org/example/App.kt" to "package org.example\nfun greet() = hello() + \"!\"",
            "src/test/java/org/example/AppTest.java" to """
                package org.example;
                public class AppTest { @org.junit.Test public void greet() { org.junit.Assert.assertEquals("hi!", AppKt.greet()); } }
            """.trimIndent()
        )

        // App.kt calls the generated hello(), so the build succeeds only if generation runs before
        // the Kotlin compile.
        GradleBuild.run(dir, "build")

        // The two-argument addSourceGeneration takes the package as given, which puts the file at
        // org/example/Hello.kt.
        assertTrue(dir.resolve("build/generated/kotlin/main/org/example/Hello.kt").isFile)
    }

    @Test
    fun `names files by package and nested name, defaults the package and writes in the compiler's encoding`() {
        // The mixed-case name and group show the default package is lower-cased with '-' turned
        // into '_', giving org.example.my_app.
        val project = ProjectBuilder.builder().withName("My-App").build()
        project.group = "Org.Example"
        project.pluginManager.apply("java")
        project.pluginManager.apply(GenerateSourcesPlugin::class.java)
        (project.tasks.getByName("compileJava") as JavaCompile).options.encoding = "ISO-8859-1"
        (project as ProjectInternal).evaluate()

        // The plugin also creates a task for the test source set, named through the source set as
        // generateTestJavaSources.
        assertTrue(project.tasks.getByName("generateTestJavaSources") is GenerateJavaSourcesTask)
        val task = project.tasks.getByName("generateJavaSources") as GenerateJavaSourcesTask
        // A dotted name with no package is a nested class in the default package, so Outer.Inner
        // is written to Outer$Inner.java.
        task.addSourceGeneration("Outer.Inner") { it.write("\u00e9") }
        task.addSourceGeneration("a.b", "Top") { it.write("top") }
        // The task's actions are run directly, after both generations have been added, without
        // Gradle's task execution.
        task.actions.forEach { it.execute(task) }

        // The encoding set on compileJava is ISO-8859-1, so é is written as the single byte 0xE9.
        // UTF-8 would give two bytes.
        assertArrayEquals(byteArrayOf(0xE9.toByte()), task.outputDir.resolve("org/example/my_app/Outer\$Inner.java").readBytes())
        // An explicit package a.b maps to the folders a/b.
        assertEquals("top", task.outputDir.resolve("a/b/Top.java").readText())
    }

}
