/*
 * These helpers narrow a JaCoCo report's class directories to a pattern-filtered file tree and
 * return the report for chaining. filterAllClassDirectories applies one filter to both the main
 * and the additional directories.
 */
package name.selvaza.building.gradle_plugins.utils

import org.gradle.api.tasks.util.PatternFilterable
import org.gradle.testing.jacoco.tasks.JacocoReportBase

fun <T : JacocoReportBase> T.filterClassDirectories(filter: PatternFilterable.() -> Unit): T {
    // A null collection stays null.
    classDirectories = classDirectories?.asFileTree?.matching(filter)
    return this
}

fun <T : JacocoReportBase> T.filterAdditionalClassDirs(filter: PatternFilterable.() -> Unit): T {
    additionalClassDirs = additionalClassDirs?.asFileTree?.matching(filter)
    return this
}

fun <T : JacocoReportBase> T.filterAllClassDirectories(filter: PatternFilterable.() -> Unit): T {
    filterClassDirectories(filter)
    filterAdditionalClassDirs(filter)
    return this
}
