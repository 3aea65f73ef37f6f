/*
 * Java 8 as the default source and target compatibility.
 */
package name.selvaza.building.gradle_plugins.utils

import org.gradle.api.JavaVersion

object Constants {
    val DEFAULT_SOURCE_COMPATIBILITY = JavaVersion.VERSION_1_8
    val DEFAULT_TARGET_COMPATIBILITY = JavaVersion.VERSION_1_8
}
