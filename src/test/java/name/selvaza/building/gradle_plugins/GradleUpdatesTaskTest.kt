/*
 * Runs four GradleUpdatesTask instances in one build. Two point at version stubs, one at a path
 * the stub doesn't serve and one at a closed port. The build must succeed, announce only one
 * version and log both failures. An offline run must skip the task.
 */
package name.selvaza.building.gradle_plugins

import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GradleUpdatesTaskTest {

    @Test
    fun `warns of a newer Gradle only, logs failures and is skipped offline`() {
        val newer = GradleBuild.stub("gradle_versions.py", "4.10.3")
        val older = GradleBuild.stub("gradle_versions.py", "4.4")
        // Closing the socket frees the port, so nothing listens there and the connection is
        // refused.
        val stoppedPort = ServerSocket(0).use { it.localPort }
        try {
            val dir = GradleBuild.fixture("build.gradle" to GradleBuild.BUILDSCRIPT + """
                def check(name, url) { task(name, type: name.selvaza.building.gradle_plugins.GradleUpdatesTask) { currentVersionUrl = url } }
                check('newer', 'http://127.0.0.1:${newer.second}/versions/current')
                check('older', 'http://127.0.0.1:${older.second}/versions/current')
                check('missing', 'http://127.0.0.1:${newer.second}/versions/none')
                check('stopped', 'http://127.0.0.1:$stoppedPort/versions/current')
            """.trimIndent())

            val output = GradleBuild.run(dir, "newer", "older", "missing", "stopped")

            // Splitting on the message and subtracting one counts its occurrences: exactly one
            // task may announce a newer version.
            assertEquals(1, output.split("New Gradle version is available").size - 1)
            assertTrue(output, output.contains("New Gradle version is available: 4.10.3 (downloadUrl: http://127.0.0.1:${newer.second}/distributions/gradle-4.10.3-bin.zip)"))
            // The unknown path gives a 404, which is logged instead of failing the build.
            assertTrue(output, output.contains("status 404"))
            assertTrue(output, output.contains("Connection refused"))
            // With --offline the task is skipped instead of contacting the stub.
            assertTrue(GradleBuild.run(dir, "--offline", "newer").contains(":newer SKIPPED"))
        } finally {
            // Both stubs are stopped whether the assertions pass or not; the closed port has no
            // process to stop.
            newer.first.destroy()
            older.first.destroy()
        }
    }

}
