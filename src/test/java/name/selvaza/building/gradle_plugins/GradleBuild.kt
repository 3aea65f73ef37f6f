package name.selvaza.building.gradle_plugins

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals

/**
 * Runs the real `gradle` command on a fixture folder, as a user does. Its build scripts start with
 * [BUILDSCRIPT], which puts this project's plugins on the buildscript classpath.
 */
object GradleBuild {

    private val pluginClasspath = System.getProperty("pluginClasspath").split(File.pathSeparatorChar)

    val PLUGINS = "files(${pluginClasspath.joinToString { "'$it'" }})"

    val BUILDSCRIPT = "buildscript { dependencies { classpath $PLUGINS } }\n"

    fun fixture(vararg files: Pair<String, String>): File {
        val dir = Files.createTempDirectory("fixture").toFile()
        dir.resolve("settings.gradle").writeText("")
        files.forEach { (path, text) -> dir.resolve(path).apply { parentFile.mkdirs() }.writeText(text) }
        return dir
    }

    fun run(dir: File, vararg args: String, success: Boolean = true): String = command(dir, "gradle", "--stacktrace", *args).let { (code, output) ->
        assertEquals(output, success, code == 0)
        output
    }

    fun command(dir: File, vararg command: String): Pair<Int, String> {
        val process = ProcessBuilder(*command).directory(dir).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        process.waitFor(10, TimeUnit.MINUTES)
        return process.exitValue() to output
    }

}
