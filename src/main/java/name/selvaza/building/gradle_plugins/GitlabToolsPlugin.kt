/*
 * Registers a gitlabTools extension and a gitlabCreateTag task on the project it is applied to.
 */
package name.selvaza.building.gradle_plugins

import name.selvaza.building.gradle_plugins.gitlab_tools.GitlabCreateTagTask
import name.selvaza.building.gradle_plugins.gitlab_tools.GitlabToolsExtension
import name.selvaza.building.gradle_plugins.utils.ProjectPlugin

import org.gradle.api.Project

open class GitlabToolsPlugin : ProjectPlugin() {
    override fun apply(project: Project) {
        // The extension is created first, so it already exists on the project when the task is
        // created.
        project.extensions.create(GITLAB_TOOLS_EXTENSION_NAME, GitlabToolsExtension::class.java)

        project.tasks.create(GITLAB_CREATE_TAG_TASK_NAME, GitlabCreateTagTask::class.java)
    }


    companion object {
        const val GITLAB_TOOLS_EXTENSION_NAME = "gitlabTools"

        const val GITLAB_CREATE_TAG_TASK_NAME = "gitlabCreateTag"
    }
}
