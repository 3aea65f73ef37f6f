/*
 * Adds JaCoCo coverage to a Gradle project. The jacoco plugin is applied and its tool version set
 * before any Test task is handled. Then each Test task that configureTasks hands over gets a
 * report task that reads that test's execution data, covers the main source set and runs as its
 * finalizer, with XML and HTML output.
 */
package name.selvaza.building.gradle_plugins

import name.selvaza.building.gradle_plugins.dsl.java
import name.selvaza.building.gradle_plugins.utils.ProjectPlugin
import name.selvaza.building.gradle_plugins.utils.applyPlugin
import name.selvaza.building.gradle_plugins.utils.configureTasks
import name.selvaza.building.gradle_plugins.utils.get
import org.gradle.api.Project
import org.gradle.api.tasks.SourceSet
import org.gradle.api.tasks.testing.Test
import org.gradle.testing.jacoco.plugins.JacocoPluginExtension
import org.gradle.testing.jacoco.tasks.JacocoReport

/**
 * Applies Gradle's jacoco plugin; each Test task's run is followed by its JaCoCo report, XML and HTML.
 */
class CoverageMetricsPlugin : ProjectPlugin() {

    companion object {
        // The plugin's default JaCoCo (0.7.9) can't run on current JDKs.
        const val JACOCO_TOOL_VERSION = "0.8.11"
    }

    override fun apply(project: Project) {
        project.applyPlugin("jacoco")
        project[JacocoPluginExtension::class.java].toolVersion = JACOCO_TOOL_VERSION

        project.configureTasks(Test::class.java) { test ->
            val reportTaskName = "jacoco${test.name.capitalize()}Report"
            // Reuses a report task of that name if one exists, such as jacocoTestReport, which the
            // jacoco plugin creates for test. Otherwise it makes one, so a test task named
            // integration gets jacocoIntegrationReport.
            val report = project.tasks.findByName(reportTaskName) as? JacocoReport
                ?: project.tasks.create(reportTaskName, JacocoReport::class.java) { report ->
                    report.executionData(test)
                    // Only the main source set is measured, so test classes don't appear in the
                    // report.
                    report.sourceSets(project.java.sourceSets[SourceSet.MAIN_SOURCE_SET_NAME])
                }
            report.reports.xml.isEnabled = true
            report.reports.html.isEnabled = true
            // A finalizer runs after its test even when the test fails, so a report is written
            // either way.
            test.finalizedBy(report)
        }
    }

}
