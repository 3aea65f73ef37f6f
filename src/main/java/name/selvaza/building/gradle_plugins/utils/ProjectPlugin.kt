/*
 * Base type for the plugins here: each one is a Gradle Plugin applied to a Project.
 */
package name.selvaza.building.gradle_plugins.utils

import org.gradle.api.Plugin
import org.gradle.api.Project

abstract class ProjectPlugin : Plugin<Project>
