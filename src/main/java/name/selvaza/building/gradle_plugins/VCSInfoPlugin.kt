/*
 * Registers a VCSInfo extension named vcsInfo, whose commit values are computed once, when it is
 * created during apply.
 */
package name.selvaza.building.gradle_plugins

import name.selvaza.building.gradle_plugins.utils.ProjectPlugin
import org.gradle.api.Project

@Suppress("unused")
class VCSInfoPlugin : ProjectPlugin() {

    override fun apply(project: Project) {
        project.extensions.create(VCS_INFO_EXTENSION_NAME, VCSInfo::class.java, project)
    }

    companion object {

        const val VCS_INFO_EXTENSION_NAME = "vcsInfo"

    }

}
