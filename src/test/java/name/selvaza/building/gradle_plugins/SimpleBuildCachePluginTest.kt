/*
 * Runs a build with a cache version holding a slash and checks that the stale 0.9 folder is
 * removed, leaving only the folder named with the encoded slash, 1.0%2Fa.
 */
package name.selvaza.building.gradle_plugins

import org.junit.Assert.assertEquals
import org.junit.Test

class SimpleBuildCachePluginTest {

    @Test
    fun `keeps only the folder of the current version`() {
        val dir = GradleBuild.fixture("build.gradle" to GradleBuild.BUILDSCRIPT + """
            apply plugin: name.selvaza.building.gradle_plugins.SimpleBuildCachePlugin
            simpleBuildCache { version = '1.0/a' }
        """.trimIndent())
        dir.resolve("build-cache/0.9").mkdirs()

        GradleBuild.run(dir, "help")

        assertEquals(listOf("1.0%2Fa"), dir.resolve("build-cache").list().toList())
    }

}
