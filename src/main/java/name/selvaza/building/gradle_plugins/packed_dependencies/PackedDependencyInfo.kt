/*
 * Maps each resolved artifact of a configuration to the resource path it is packed under and to
 * its file. The path is built from the group, the module or project name, and the extension. Two
 * artifacts that share all three therefore collide. Because equality looks at the resource name
 * alone, distinct() keeps only the first of them.
 */
package name.selvaza.building.gradle_plugins.packed_dependencies

import java.io.File
import name.selvaza.building.gradle_plugins.dsl.decodeURIComponent
import name.selvaza.building.gradle_plugins.dsl.default
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.ResolvedArtifact
import org.gradle.api.artifacts.component.ModuleComponentIdentifier
import org.gradle.api.artifacts.component.ProjectComponentIdentifier

internal data class PackedDependencyInfo(
    val resourceName: String,
    val artifactFile: File
) {
    internal constructor(project: Project, resolvedArtifact: ResolvedArtifact) : this(
        resourceName = resolvedArtifact.let {
            // Example: module group "org.example", module "lib" and extension "jar" give
            // META-INF/packed-deps/org.example.lib.jar.
            when (val id = it.id.componentIdentifier) {
                is ModuleComponentIdentifier -> {
                    "META-INF/packed-deps/${id.group.default().decodeURIComponent()}.${id.module.decodeURIComponent()}.${it.extension}"
                }

                is ProjectComponentIdentifier -> {
                    // evaluationDependsOn, called on the root project, forces the dependency
                    // project to be evaluated before its group and name are read.
                    val dependencyProject = project.rootProject.evaluationDependsOn(id.projectPath)
                    "META-INF/packed-deps/${dependencyProject.group?.toString().default().decodeURIComponent()}.${dependencyProject.name.decodeURIComponent()}.${it.extension}"
                }

                else -> {
                    // Any other kind of component identifier aborts the list creation, which fails
                    // whichever task called it.
                    throw IllegalArgumentException("Unsupported artifact: $it")
                }
            }
        },
        artifactFile = resolvedArtifact.file
    )

    // Infos are identified by their resource name only
    override fun hashCode() = resourceName.hashCode()

    override fun equals(other: Any?): Boolean {
        if (other !is PackedDependencyInfo) return false
        return resourceName == other.resourceName
    }
}

/**
 * One info per resolved artifact and resource name, sorted by resource name.
 */
internal fun createPackedDependencyInfos(configuration: Configuration, project: Project): List<PackedDependencyInfo> =
    configuration.resolvedConfiguration.resolvedArtifacts
        .map { PackedDependencyInfo(project, it) }
        .distinct()
        .sortedBy { it.resourceName }
