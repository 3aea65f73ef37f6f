/*
 * Tests the two generator tasks for packed dependencies: the resources task places one jar per
 * packed module under META-INF/packed-deps, and the sources task emits a
 * PackedDependenciesClassLoader in the chosen package. The first test builds an application whose
 * main class loads a commons-codec class and a sibling project's class and resource only through
 * that loader. It then calls Class.forName on the same codec class, which must fail, showing that
 * the packed jars are not on the normal class path. It also checks the generated jar names. The
 * second test checks that both tasks skip themselves when the configuration is empty.
 */
package name.selvaza.building.gradle_plugins.packed_dependencies

import name.selvaza.building.gradle_plugins.GradleBuild
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PackedDependenciesTest {

    @Test
    fun `the generated class loader loads classes and resources of packed jars`() {
        // Shared prefix of the two task class names; the build script appends ResourcesTask and
        // SourcesTask.
        val tasks = "name.selvaza.building.gradle_plugins.packed_dependencies.GeneratePackedDependencies"
        // The lib group holds a double quote and a backslash: Kotlin's "\\\\" gives two
        // backslashes and Groovy's single-quoted string reduces them to one, making org.ex"am\ple.
        // Generated names and sources must cope with characters that need escaping.
        val dir = GradleBuild.fixture(
            "settings.gradle" to "include 'lib'",
            "lib/build.gradle" to "apply plugin: 'java'\ngroup = 'org.ex\"am\\\\ple'",
            "lib/src/main/java/lib/Lib.java" to "package lib; public class Lib { public static String name() { return \"lib\"; } }",
            "lib/src/main/resources/lib/hello.txt" to "hello",
            "build.gradle" to GradleBuild.BUILDSCRIPT + """
                apply plugin: 'application'
                mainClassName = 'app.Main'
                repositories { mavenCentral() }
                configurations { packed }
                dependencies { packed 'commons-codec:commons-codec:1.15', project(':lib') }
                task generatePackedDependenciesResources(type: ${tasks}ResourcesTask) { packedDependenciesConfiguration = configurations.packed }
                task generatePackedDependenciesSources(type: ${tasks}SourcesTask) {
                    packedDependenciesConfiguration = configurations.packed
                    packageName = 'app'
                }
                sourceSets.main.resources.srcDir generatePackedDependenciesResources.outputDir
                sourceSets.main.java.srcDir generatePackedDependenciesSources.outputDir
                processResources.dependsOn generatePackedDependenciesResources
                compileJava.dependsOn generatePackedDependenciesSources
            """.trimIndent(),
            "src/main/java/app/Main.java" to """
                package app;
                public class Main {
                    public static void main(String[] args) throws Exception {
                        ClassLoader loader = new PackedDependenciesClassLoader();
                        Object hex = loader.loadClass("org.apache.commons.codec.binary.Hex").getMethod("encodeHexString", byte[].class).invoke(null, (Object) "hi".getBytes());
                        java.util.Scanner hello = new java.util.Scanner(loader.getResourceAsStream("lib/hello.txt"));
                        System.out.println("hex=" + hex + " lib=" + loader.loadClass("lib.Lib").getMethod("name").invoke(null) + " resource=" + hello.next());
                        Class.forName("org.apache.commons.codec.binary.Hex");
                    }
                }
            """.trimIndent()
        )

        // success = false because Main ends by throwing from Class.forName, and the output still
        // holds the line printed before that.
        val output = GradleBuild.run(dir, "run", success = false)

        // 6869 is the hex of the bytes of "hi"; lib comes from Lib.name() and hello from the
        // packed resource, all loaded through the generated loader.
        assertTrue(output, output.contains("hex=6869 lib=lib resource=hello"))
        // The same class is missing from the application's own class path, so it reached the
        // loader only as a packed jar.
        assertTrue(output, output.contains("ClassNotFoundException: org.apache.commons.codec.binary.Hex"))
        // Jar names are group.artifact.jar without versions, and the lib entry keeps the quote and
        // single backslash of its group.
        assertEquals(
            listOf("commons-codec.commons-codec.jar", "org.ex\"am\\ple.lib.jar"),
            dir.resolve("build/generated/packed-deps-resources/META-INF/packed-deps").list().sorted()
        )
    }

    @Test
    fun `tasks are skipped when nothing is packed`() {
        val project = ProjectBuilder.builder().build()
        val configuration = project.configurations.create("packed")
        val resources = project.tasks.create("resources", GeneratePackedDependenciesResourcesTask::class.java) { it.packedDependenciesConfiguration = configuration }
        // Both tasks share one configuration that has no dependencies.
        val sources = project.tasks.create("sources", GeneratePackedDependenciesSourcesTask::class.java) { it.packedDependenciesConfiguration = configuration }

        // A false onlyIf makes Gradle skip the task.
        assertFalse(resources.onlyIf.isSatisfiedBy(resources))
        assertFalse(sources.onlyIf.isSatisfiedBy(sources))
    }

}
