package name.selvaza.building.gradle_plugins.gitlab_tools

import name.selvaza.building.gradle_plugins.utils.getEnvOrNull

open class GitlabToolsExtension {
    /**
     * Base URL of GitLab's API v4, e.g. https://gitlab.example.com/api/v4.
     */
    var url: String? = getEnvOrNull("CI_API_V4_URL")
    var projectId: String? = getEnvOrNull("CI_PROJECT_ID")
    /**
     * There is no environment default; the task fails until this is set.
     */
    var token: String? = null
}
