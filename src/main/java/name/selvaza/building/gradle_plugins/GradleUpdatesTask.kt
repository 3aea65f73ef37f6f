/*
 * Compares the running Gradle version with the one reported by a JSON endpoint, and logs a warning
 * with the download URL when a newer one exists. The action fetches and parses the JSON through
 * getGradleCurrentVersionInfo, then compares parsed GradleVersion values.
 */
package name.selvaza.building.gradle_plugins

import groovy.json.JsonSlurper

import java.net.URL

import mu.KLogging

import name.selvaza.building.gradle_plugins.utils.getHttpBody

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction
import org.gradle.util.GradleVersion

@Suppress("UNCHECKED_CAST")
open class GradleUpdatesTask : DefaultTask() {

    init {
        group = "help"
        description = "Displays the if there is newer version of Gradle"

        // The check needs a network request, so the task is skipped in offline mode.
        onlyIf { !project.gradle.startParameter.isOffline }
    }

    /**
     * Serves the current Gradle version as JSON: {"version": ..., "downloadUrl": ...}.
     */
    var currentVersionUrl = "https://services.gradle.org/versions/current"

    @TaskAction
    fun doCheckGradleUpdates() {
        try {
            val currentVersion = GradleVersion.current()
            logger.info("Current Gradle version: {}", currentVersion.version)

            val info = getGradleCurrentVersionInfo()

            // If the key is missing, toString gives "null", which does not parse; that failure is
            // caught below, as are network and cast failures.
            val latestVersion = GradleVersion.version(info["version"].toString())
            logger.info("Latest Gradle version: {}", latestVersion.version)

            // Example: running 4.10 with 5.0 reported logs the warning; equal or older versions
            // log only at info level.
            if (currentVersion < latestVersion) {
                logger.warn(
                    "New Gradle version is available: {} (downloadUrl: {})",
                    latestVersion.version,
                    info["downloadUrl"]
                )
            }

            didWork = true
        } catch (e: Exception) {
            logger.error(e.message, e)
        }
    }

    private fun getGradleCurrentVersionInfo(): Map<String, Any?> {
        val jsonContent = URL(currentVersionUrl).getHttpBody()
        // A JSON body that is not an object fails this cast.
        return  JsonSlurper().parseText(jsonContent) as Map<String, Any?>
    }


    private companion object : KLogging()
}
