package name.selvaza.building.gradle_plugins

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals

/**
 * Runs the real `gradle` command on a fixture folder, as a user does. Its build scripts start with
 * [BUILDSCRIPT], which puts this project's plugins on the buildscript classpath.
 */
object GradleBuild {

    /**
     * The test run must pass pluginClasspath as a system property; without it this line throws.
     */
    private val pluginClasspath = System.getProperty("pluginClasspath").split(File.pathSeparatorChar)

    /**
     * E.g. two jars give "files('a.jar', 'b.jar')".
     */
    val PLUGINS = "files(${pluginClasspath.joinToString { "'$it'" }})"

    val BUILDSCRIPT = "buildscript { dependencies { classpath $PLUGINS } }\n"

    fun fixture(vararg files: Pair<String, String>): File {
        val dir = Files.createTempDirectory("fixture").toFile()
        // Written first so that each fixture is a root build of its own, and Gradle does not take
        // a settings file from a parent folder. A fixture may overwrite it.
        dir.resolve("settings.gradle").writeText("")
        // Parent folders are created so that paths like src/main/java/... can be given directly.
        files.forEach { (path, text) -> dir.resolve(path).apply { parentFile.mkdirs() }.writeText(text) }
        return dir
    }

    /**
     * The output is the assertion message, so a failing check shows the build's log.
     */
    fun run(dir: File, vararg args: String, success: Boolean = true): String = command(dir, "gradle", "--stacktrace", *args).let { (code, output) ->
        assertEquals(output, success, code == 0)
        output
    }

    /**
     * Starts a stand-in from stubs/ on a free loopback port; stop it with destroy().
     */
    fun stub(script: String, vararg args: String): Pair<Process, Int> {
        // The port is found by binding to 0 and then released for the stub to bind.
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder("python3", "stubs/$script", port.toString(), *args).inheritIO().start()
        // Up to 100 tries, 100 ms apart, give the stub about 10 seconds to accept connections.
        repeat(100) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return process to port
            Thread.sleep(100)
        }
        process.destroy()
        error("$script did not start")
    }

    fun command(dir: File, vararg command: String): Pair<Int, String> {
        val process = ProcessBuilder(*command).directory(dir).redirectErrorStream(true).start()
        // The output is read fully before waiting, so a full pipe cannot block the process.
        val output = process.inputStream.bufferedReader().readText()
        // If the process still runs after 10 minutes, exitValue throws.
        process.waitFor(10, TimeUnit.MINUTES)
        return process.exitValue() to output
    }

}
