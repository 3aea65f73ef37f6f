package name.selvaza.building.gradle_plugins.artifact

import name.selvaza.building.gradle_plugins.utils.ProjectPlugin
import org.gradle.api.Project

/**
 * Clears the class names that CachedArtifactsCollection read, when the build finishes.
 */
class ArtifactsCacheCleanerPlugin : ProjectPlugin() {

    override fun apply(project: Project) {
        // The cache is static, so in a reused Gradle daemon it would otherwise outlive the build.
        project.gradle.buildFinished { CachedArtifactsCollection.clearCache() }
    }

}
