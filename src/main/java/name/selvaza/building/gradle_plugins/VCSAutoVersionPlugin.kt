/*
 * Replaces the project version with one computed from version control when a VCS service is found;
 * otherwise the version stays. The vcsAutoVersion extension is created first and passed to that
 * computation, so its build script settings take effect.
 */
package name.selvaza.building.gradle_plugins

import mu.KLogging
import name.selvaza.building.gradle_plugins.dsl.isVersionSet
import name.selvaza.building.gradle_plugins.utils.ProjectPlugin
import name.selvaza.building.gradle_plugins.vcs.getVCSService
import org.gradle.api.Project

@Suppress("unused")
class VCSAutoVersionPlugin : ProjectPlugin() {

    override fun apply(project: Project) {
        // Only a warning: the version is replaced below only if a VCS service is found.
        if (project.isVersionSet) {
            logger.warn("{}: Project version will be redefined", VCSAutoVersionPlugin::class.java.simpleName)
        }

        val vcsAutoVersion = project.extensions.create(VCS_AUTO_VERSION_EXTENSION_NAME, VCSAutoVersionExtension::class.java)

        val vcsService = project.getVCSService()
        if (vcsService != null) {
            // Calculated when the version is first read, so values set in the build script before
            // then count.
            project.version = object {
                // Computed only once, so the first read fixes the result and extension changes
                // after that are ignored.
                val text by lazy {
                    val vcsVersion = vcsService.calculateVersion(vcsAutoVersion)
                    val version = vcsVersion.version
                    buildString {
                        append(version.toString())
                        // Any nonempty suffix adds -SNAPSHOT after the version's string form, and
                        // a null or empty one adds nothing.
                        if (!version.suffix.isNullOrEmpty()) {
                            append("-SNAPSHOT")
                        }
                    }.also { logger.info("{}: Project version: {}", VCSAutoVersionPlugin::class.java.simpleName, it) }
                }

                override fun toString() = text
            }
        }
    }

    companion object : KLogging() {

        const val VCS_AUTO_VERSION_EXTENSION_NAME = "vcsAutoVersion"

    }

}
