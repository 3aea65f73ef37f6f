/*
 * Tests GitVCSService.calculateVersion on temporary git repositories and provides the git,
 * repository and commit helpers that VCSPluginsTest reuses. git runs with a fixed user name and
 * email, fails the test on a non-zero exit code and returns trimmed output. The tests take one
 * repository through no commits, a first commit, a tag, later commits, a feature branch and an
 * uncommitted change, then check which tag prefixes count.
 */
package name.selvaza.building.gradle_plugins.vcs

import java.io.File
import java.nio.file.Files
import name.selvaza.building.gradle_plugins.GradleBuild
import name.selvaza.building.gradle_plugins.VCSAutoVersionExtension
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VCSVersionTest {

    companion object {
        fun git(dir: File, vararg args: String): String = GradleBuild.command(dir, "git", "-c", "user.name=Test", "-c", "user.email=test@example.org", *args)
            .let { (code, output) -> assertEquals(output, 0, code); output.trim() }

        fun repository(vararg files: Pair<String, String>): File = Files.createTempDirectory("repo").toFile().also { dir ->
            git(dir, "init", "-q", "-b", "master")
            files.forEach { (path, text) -> dir.resolve(path).writeText(text) }
            commit(dir)
        }

        fun commit(dir: File) {
            git(dir, "add", "-A")
            // --allow-empty lets commit run with nothing staged, as the repeated commits below
            // need.
            git(dir, "commit", "-q", "--allow-empty", "-m", "commit")
        }
    }

    /**
     * Each call applies configure to a new extension, so settings never carry over between calls.
     */
    private fun version(dir: File, configure: VCSAutoVersionExtension.() -> Unit = {}) =
        GitVCSService(dir).calculateVersion(VCSAutoVersionExtension().apply(configure)).version.toString()

    @Test
    fun `versions from the nearest tag, branch, commits and changes`() {
        val empty = Files.createTempDirectory("repo").toFile().also { git(it, "init", "-q", "-b", "master") }
        assertNull(GitVCSService(empty).getCurrentCommitDateTime())
        // With no commits there is no commit time and the version is 0.0.1.
        assertEquals("0.0.1", version(empty))

        val dir = repository("a.txt" to "a")
        // One commit and no tag give 0.0.1 with commit count 1.
        assertEquals("0.0.1-1", version(dir))

        git(dir, "tag", "v1.2.3")
        assertEquals("1.2.3", version(dir))

        repeat(3) { commit(dir) }
        // Three commits past v1.2.3 bump the patch to 1.2.4 and append 3.
        assertEquals("1.2.4-3", version(dir))

        git(dir, "checkout", "-q", "-b", "feature/x")
        // Off master, the branch name goes before the count with its slash turned into a dash.
        assertEquals("1.2.4-feature-x-3", version(dir))

        dir.resolve("a.txt").writeText("b")
        assertEquals("1.2.4-feature-x-3-dirty", version(dir))
        // Naming feature/x as the main branch drops the branch part but keeps -dirty.
        assertEquals("1.2.4-3-dirty", version(dir) { mainBranchName = "feature/x" })
    }

    @Test
    fun `finds annotated tags and every prefix form`() {
        val dir = repository()
        git(dir, "tag", "-a", "v2.0.1", "-m", "release")
        assertEquals("2.0.1", version(dir))

        commit(dir)
        git(dir, "tag", "version/3.1")
        // A two-part tag is padded, so version/3.1 reads as 3.1.0.
        assertEquals("3.1.0", version(dir))

        commit(dir)
        git(dir, "tag", "-a", "ver-4", "-m", "release")
        assertEquals("4.0.0", version(dir))

        commit(dir)
        git(dir, "tag", "release-5.0.0")
        // release-5.0.0 is not taken as a version tag, so the version follows ver-4: one commit
        // past 4.0.0 gives 4.0.1-1.
        assertEquals("4.0.1-1", version(dir))
    }

}
