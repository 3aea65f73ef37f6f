/*
 * Tests the publishing and signing plugins in three ways: a full Gradle build in a fixture folder
 * signed with a throwaway gpg key, direct calls to PublishSettingsPlugin's POM helpers on an
 * in-memory ProjectBuilder project, and the evaluation of a project that has SigningSettingsPlugin
 * but no key. The first test makes a key and passes its id and ring through gradle.properties. It
 * then runs buildInstall, reads back the local Maven folder, queries the POM with XPath and checks
 * each signature with gpg. The second writes a pom.xml whose dependencies lack versions and checks
 * that they are filled from the project's configurations.
 */
package name.selvaza.building.gradle_plugins

import java.io.File
import java.nio.file.Files
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import name.selvaza.building.gradle_plugins.utils.compileXPath
import name.selvaza.building.gradle_plugins.utils.evaluateAsString
import name.selvaza.building.gradle_plugins.utils.parseDocument
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.w3c.dom.Node

class PublishSettingsPluginTest {

    /**
     * The !! makes a null result fail the test at once with an exception instead of comparing as
     * null.
     */
    private fun xpath(node: Node, expression: String) = compileXPath(expression).evaluateAsString(node)!!

    @Test
    fun `publishes a complete artifact set and signs the archives with the project's key`() {
        // A fresh gpg home for each run keeps the generated key apart from any existing key rings.
        val gnupg = Files.createTempDirectory("gnupg").toFile()
        // Runs gpg without prompts against the temporary home, and loopback pinentry with the
        // fixed passphrase lets key creation and export proceed. The pair from GradleBuild.command
        // is exit code then output, so the also block asserts exit code 0 with the output as
        // message, and the function returns the output.
        fun gpg(vararg args: String) = GradleBuild.command(gnupg, "gpg", "--homedir", gnupg.path, "--batch", "--pinentry-mode", "loopback", "--passphrase", "pw", *args)
            .also { assertEquals(it.second, 0, it.first) }.second
        // Generates a signing-only RSA key that never expires.
        gpg("--quick-gen-key", "Test <test@example.org>", "rsa2048", "sign", "never")
        // In --with-colons output, the fifth field of the pub line is the long key id, and its
        // last 8 characters give the short id put into signing.keyId.
        val keyId = gpg("--list-keys", "--with-colons").lines().first { it.startsWith("pub:") }.split(':')[4].takeLast(8)
        // gpg runs in the temporary home, so the relative secring.gpg lands there, which is the
        // path handed to signing.secretKeyRingFile.
        gpg("--output", "secring.gpg", "--export-secret-keys")

        // commons-codec is declared without a version and forced to 1.15, so the POM check below
        // shows that its version came from resolution, not from the declaration.
        val dir = GradleBuild.fixture(
            "settings.gradle" to "rootProject.name = 'demo'",
            "gradle.properties" to "signing.keyId=$keyId\nsigning.password=pw\nsigning.secretKeyRingFile=${gnupg.resolve("secring.gpg")}",
            "build.gradle" to GradleBuild.BUILDSCRIPT + """
                apply plugin: 'java'
                apply plugin: 'maven-publish'
                apply plugin: 'signing'
                apply plugin: name.selvaza.building.gradle_plugins.JavaSettingsPlugin
                apply plugin: name.selvaza.building.gradle_plugins.PublishSettingsPlugin
                group = 'org.example'
                version = '1.0'
                repositories { mavenCentral() }
                configurations.all { resolutionStrategy.force 'commons-codec:commons-codec:1.15' }
                dependencies {
                    compile 'commons-codec:commons-codec'
                    compile 'org.apache.commons:commons-lang3:3.12.0'
                }
                publishSettings {
                    displayName = 'Demo'
                    description = 'A demo'
                    url = 'https://example.org/demo'
                    scmUrl = 'https://example.org/demo.git'
                    developers << new name.selvaza.building.gradle_plugins.PublishSettingsExtension.DeveloperInfo('dev', 'Dev', 'dev@example.org')
                }
            """.trimIndent(),
            "src/main/java/org/example/Demo.java" to "package org.example; public class Demo { }"
        )

        // Debian's Gradle deploys to no declared repository (its resolver has no transporters), so
        // buildInstall publishes to a Maven local folder of the fixture's own.
        val output = GradleBuild.run(dir, "buildInstall", "-Dmaven.repo.local=${dir.resolve("m2")}")
        // The task log must show :signArchives before ":build\n", and :build before
        // :publishToMavenLocal. The in 0 until check also fails if signArchives is missing (index
        // -1), and the newline keeps ":build" from matching ":buildInstall".
        assertTrue(output, output.indexOf(":signArchives") in 0 until output.indexOf(":build\n") && output.indexOf(":build\n") < output.indexOf(":publishToMavenLocal"))

        // Maven local layout: the group as path, then the artifact id, then the version.
        val published = dir.resolve("m2/org/example/demo/1.0")
        val archives = listOf("demo-1.0-javadoc.jar", "demo-1.0-sources.jar", "demo-1.0.jar")
        // Exactly three jars, one .asc per jar and the POM; any extra or missing file breaks the
        // sorted comparison.
        assertEquals((archives + archives.map { "$it.asc" } + "demo-1.0.pom").sorted(), published.list().sorted())
        // Matching by local-name() lets the paths below work whether or not the POM elements carry
        // a namespace.
        val pom = parseDocument(published.resolve("demo-1.0.pom")).documentElement
        assertEquals("Demo|A demo|https://example.org/demo|https://example.org/demo.git|Unlicense|dev@example.org", listOf(
            "name", "description", "url", "scm/url", "licenses/license/name", "developers/developer/email"
        ).joinToString("|") { xpath(pom, "/*[local-name()='project']/*[local-name()='" + it.replace("/", "']/*[local-name()='") + "']") })
        // The forced 1.15 must reach the POM even though the build script gives commons-codec no
        // version.
        assertEquals("1.15", xpath(pom, "//*[local-name()='artifactId' and text()='commons-codec']/../*[local-name()='version']"))
        assertEquals("3.12.0", xpath(pom, "//*[local-name()='artifactId' and text()='commons-lang3']/../*[local-name()='version']"))

        for (archive in archives) {
            // A bad signature gives gpg a non-zero exit code, which the helper's assertion turns
            // into a test failure.
            gpg("--verify", published.resolve("$archive.asc").path, published.resolve(archive).path)
        }
    }

    @Test
    fun `fills POM versions from the configuration of each scope`() {
        // A file-based Maven repository with modules a to d, each an empty jar plus a minimal POM,
        // so resolution needs no network.
        val repo = Files.createTempDirectory("repo").toFile()
        for ((name, version) in listOf("a" to "1.0", "b" to "2.0", "c" to "3.0", "d" to "4.0")) {
            repo.resolve("org/x/$name/$version").mkdirs()
            JarOutputStream(repo.resolve("org/x/$name/$version/$name-$version.jar").outputStream(), Manifest()).close()
            repo.resolve("org/x/$name/$version/$name-$version.pom").writeText(
                "<project><modelVersion>4.0.0</modelVersion><groupId>org.x</groupId><artifactId>$name</artifactId><version>$version</version></project>"
            )
        }
        val project = ProjectBuilder.builder().build()
        project.repositories.maven { it.setUrl(repo) }
        project.pluginManager.apply("java")
        project.pluginManager.apply(PublishSettingsPlugin::class.java)
        // Each module goes into a different configuration. The hand-made POM below pairs them with
        // scopes: compileOnly with provided, testCompile with test, runtime with runtime, and
        // compile with compile.
        listOf("compileOnly" to "a:1.0", "testCompile" to "b:2.0", "runtime" to "c:3.0", "compile" to "d:4.0").forEach { (conf, module) ->
            project.dependencies.add(conf, "org.x:$module")
        }
        (project as ProjectInternal).evaluate()

        // The optional version argument is raw XML placed after scope, so a call can give no
        // version, several empty ones or a fixed one.
        fun dependency(name: String, scope: String, version: String = "") = "<dependency><groupId>org.x</groupId><artifactId>$name</artifactId><scope>$scope</scope>$version</dependency>"
        val pomFile = File(project.projectDir, "pom.xml")
        // Entries 5 and 6 reuse a and b under the scopes import and system. The expected results
        // show that import gets an empty version and the fixed 0.9 of system is kept.
        pomFile.writeText("<project><dependencies>" + dependency("a", "provided") + dependency("b", "test") +
            dependency("c", "runtime", "<version/><version/><version/>") + dependency("d", "compile") +
            dependency("a", "import") + dependency("b", "system", "<version>0.9</version>") + "</dependencies></project>")
        val root = parseDocument(pomFile).documentElement
        // Both helpers edit root in place; setupPomRequiredFields adds the license read back
        // below.
        PublishSettingsPlugin().setupPomDependencies(project, root)
        PublishSettingsPlugin().setupPomRequiredFields(project, root)

        // The expected order is a 1.0, b 2.0, c 3.0, d 4.0, then an empty version for import and
        // 0.9 for system.
        assertEquals("1.0,2.0,3.0,4.0,,0.9", (1..6).joinToString(",") { xpath(root, "//dependency[$it]/version") })
        // The three empty version elements of dependency 3 must end up as a single one.
        assertEquals("1", xpath(root, "count(//dependency[3]/version)"))
        assertEquals("Unlicense", xpath(root, "/project/licenses/license/name"))

        // java-library's api can't be resolved itself.
        val library = ProjectBuilder.builder().build()
        library.repositories.maven { it.setUrl(repo) }
        library.pluginManager.apply("java-library")
        library.pluginManager.apply(PublishSettingsPlugin::class.java)
        // d is declared only on api, yet dependency 4, with scope compile, must still get 4.0.
        library.dependencies.add("api", "org.x:d:4.0")
        (library as ProjectInternal).evaluate()
        // Places the same pom.xml in the library project's folder and parses it afresh.
        val libraryRoot = parseDocument(pomFile.copyTo(File(library.projectDir, "pom.xml"))).documentElement
        PublishSettingsPlugin().setupPomDependencies(library, libraryRoot)
        assertEquals("4.0", xpath(libraryRoot, "//dependency[4]/version"))
    }

    @Test
    fun `without a key of its own the build fails for want of the bundled key ring`() {
        val project = ProjectBuilder.builder().build()
        project.pluginManager.apply("java")
        project.pluginManager.apply("signing")
        // No signing properties are set here, so the plugin has only what it brings itself.
        project.pluginManager.apply(SigningSettingsPlugin::class.java)

        val failure = runCatching { (project as ProjectInternal).evaluate() }.exceptionOrNull()
        // Walks the cause chain and passes only if some message ends with "resource not found". If
        // evaluation succeeds, failure is null, the sequence is empty and the assertion fails with
        // the message "null".
        assertTrue("$failure", generateSequence(failure) { it.cause }.any { it.message.orEmpty().endsWith("resource not found") })
    }

}
