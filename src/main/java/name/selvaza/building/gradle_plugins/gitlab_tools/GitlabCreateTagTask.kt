/*
 * A Gradle task that posts a form with the tag name and commit to GitLab's tags endpoint. The URL,
 * project id and token come from GitlabToolsExtension. The connection is opened only after every
 * setting is present. An error status fails the build with the server's answer.
 */
package name.selvaza.building.gradle_plugins.gitlab_tools

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import name.selvaza.building.gradle_plugins.dsl.DEFAULT_IO_TIMEOUT
import name.selvaza.building.gradle_plugins.dsl.encodeURIComponent
import name.selvaza.building.gradle_plugins.dsl.getContentCharset
import name.selvaza.building.gradle_plugins.utils.get
import name.selvaza.building.gradle_plugins.utils.getEnvOrNull
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.TaskAction

/**
 * Creates tag tagName at commit ref through GitLab's API: POST {url}/projects/{projectId}/repository/tags.
 */
open class GitlabCreateTagTask : DefaultTask() {

    init {
        description = "Creates a GitLab tag named after the project version"
    }

    /**
     * Reads project.version each time it is asked, so a version set after the task is created
     * still names the tag.
     */
    var tagName: String? = null
        get() = field ?: project.version.toString()

    /**
     * Taken from the environment when the task is created; it is null outside CI unless the build
     * script sets it.
     */
    var ref: String? = getEnvOrNull("CI_COMMIT_SHA")

    @TaskAction
    fun createTag() {
        val gitlabTools = project[GitlabToolsExtension::class.java]
        // Settings are checked in this order, so when several are missing the message names the
        // URL.
        val url = gitlabTools.url ?: throw GradleException("GitLab API URL is not set: gitlabTools.url or CI_API_V4_URL")
        val projectId = gitlabTools.projectId ?: throw GradleException("GitLab project id is not set: gitlabTools.projectId or CI_PROJECT_ID")
        val token = gitlabTools.token ?: throw GradleException("GitLab token is not set: gitlabTools.token")
        val ref = ref ?: throw GradleException("Tag ref is not set: $name.ref or CI_COMMIT_SHA")

        // trimEnd prevents a double slash. The id is encoded as a whole, so "group/demo" becomes
        // group%2Fdemo and stays one path segment.
        val connection = URL("${url.trimEnd('/')}/projects/${encodeURIComponent(projectId)}/repository/tags").openConnection() as HttpURLConnection
        try {
            connection.apply {
                // Both timeouts are 30000 ms, from DEFAULT_IO_TIMEOUT.
                connectTimeout = DEFAULT_IO_TIMEOUT.toMillis().toInt()
                readTimeout = DEFAULT_IO_TIMEOUT.toMillis().toInt()
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("PRIVATE-TOKEN", token)
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }
            connection.outputStream.writer().use {
                it.write("tag_name=${URLEncoder.encode(tagName, "UTF-8")}&ref=${URLEncoder.encode(ref, "UTF-8")}")
            }

            // Reading responseCode sends the request and waits for the status line.
            val status = connection.responseCode
            // errorStream is non-null when the server answered with an error and a body, so a
            // failure's message is read from there.
            val body = (connection.errorStream ?: connection.inputStream).reader(connection.getContentCharset()).use { it.readText() }
            if (status >= 400) {
                throw GradleException("Error creating GitLab tag $tagName: status $status: $body")
            }
            logger.lifecycle("GitLab tag {} created at {}", tagName, ref)
        } finally {
            // disconnect in finally runs whether the tag was created or an exception was thrown.
            connection.disconnect()
        }
    }

}
