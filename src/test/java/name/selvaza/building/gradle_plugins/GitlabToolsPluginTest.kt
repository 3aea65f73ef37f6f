/*
 * Tests GitlabCreateTagTask against a stub GitLab API started with python3 on a free loopback
 * port, with secret as its token. One test runs a real gradle build twice. The other calls the
 * task action directly to check the error messages.
 */
package name.selvaza.building.gradle_plugins

import java.net.HttpURLConnection
import java.net.URL
import name.selvaza.building.gradle_plugins.gitlab_tools.GitlabCreateTagTask
import name.selvaza.building.gradle_plugins.gitlab_tools.GitlabToolsExtension
import org.gradle.api.GradleException
import org.gradle.testfixtures.ProjectBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class GitlabToolsPluginTest {

    /**
     * JUnit makes a new instance for each test, so each test starts its own stub, and the After
     * method stops it even when the test fails.
     */
    private val gitlab = GradleBuild.stub("gitlab_api.py", "secret")
    private val url = "http://127.0.0.1:${gitlab.second}/api/v4"

    @After
    fun stopGitlab() {
        gitlab.first.destroy()
    }

    @Test
    fun `creates a tag named after the version, once`() {
        val dir = GradleBuild.fixture("build.gradle" to GradleBuild.BUILDSCRIPT + """
            apply plugin: name.selvaza.building.gradle_plugins.GitlabToolsPlugin
            version = '1.0.0'
            gitlabTools { url = '$url'; projectId = 'group/demo'; token = 'secret' }
            gitlabCreateTag.ref = 'abc123'
        """.trimIndent())

        // The stub then lists its tags as JSON, so the request must have carried the version as
        // name and the ref as target.
        GradleBuild.run(dir, "gitlabCreateTag")
        val tags = (URL("$url/projects/group%2Fdemo/repository/tags").openConnection() as HttpURLConnection)
            .apply { setRequestProperty("PRIVATE-TOKEN", "secret") }
            .inputStream.reader().readText()
        assertEquals("""[{"name": "1.0.0", "target": "abc123", "message": null}]""", tags)

        // A second run with the same tag name must fail, and the server's message must reach the
        // build output.
        assertTrue(GradleBuild.run(dir, "gitlabCreateTag", success = false).contains("Tag 1.0.0 already exists"))
    }

    @Test
    fun `fails with the server's answer or a missing setting`() {
        val project = ProjectBuilder.builder().build()
        project.pluginManager.apply(GitlabToolsPlugin::class.java)
        val gitlabTools = project.extensions.getByType(GitlabToolsExtension::class.java)
        val task = project.tasks.getByName("gitlabCreateTag") as GitlabCreateTagTask
        task.ref = "abc123"
        // Returns the GradleException's message. fail() throws an AssertionError, which this catch
        // doesn't take, so a run that doesn't throw fails the test.
        fun failure() = try { task.createTag(); fail(); "" } catch (e: GradleException) { e.message!! }

        // With no URL the task stops before any request is made.
        gitlabTools.url = null
        assertTrue(failure().contains("GitLab API URL is not set"))

        gitlabTools.apply { url = this@GitlabToolsPluginTest.url; projectId = "1"; token = "wrong" }
        // A wrong token reaches the server, and its 401 status appears in the exception message.
        assertTrue(failure().contains("status 401"))

        gitlabTools.token = "secret"
        // ref is checked last, so the other settings must be valid before its message can show.
        task.ref = null
        assertTrue(failure().contains("Tag ref is not set"))
    }

}
