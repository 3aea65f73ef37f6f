/*
 * Contract for an ordered step that runs against a Gradle project.
 */
package name.selvaza.building.gradle_plugins.utils

import org.gradle.api.Project

interface ProjectAction: Ordered {
    fun execute(project: Project)
}
