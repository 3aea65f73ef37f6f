/*
 * Once the signing plugin is applied, marks the archives configuration for signing and, after
 * evaluation, supplies a bundled key ring when the project sets neither a key id nor a key ring
 * file. The key ring resource is copied to a temporary file, and its path, a key id and a password
 * are set as extra properties.
 */
package name.selvaza.building.gradle_plugins

import java.io.FileOutputStream
import name.selvaza.building.gradle_plugins.utils.ProjectPlugin
import name.selvaza.building.gradle_plugins.utils.RESOURCES_CLASS_LOADER
import name.selvaza.building.gradle_plugins.utils.afterEvaluateOrdered
import name.selvaza.building.gradle_plugins.utils.get
import name.selvaza.building.gradle_plugins.utils.withPlugin
import org.gradle.api.Project
import org.gradle.api.plugins.ExtraPropertiesExtension
import org.gradle.plugins.signing.SigningExtension

class SigningSettingsPlugin : ProjectPlugin() {

    override fun apply(project: Project) = project.withPlugin("signing") {
        project.afterEvaluateOrdered(Int.MAX_VALUE) {
            // Signing settings defined by the project take precedence over the bundled key ring
            val keyId = project.properties["signing.keyId"]?.toString()
            // Empty counts as unset, so only a nonempty key id skips the fallback.
            if (!keyId.isNullOrEmpty()) return@afterEvaluateOrdered

            val secretKeyRingFilePath = project.properties["signing.secretKeyRingFile"]?.toString()
            // Likewise, a nonempty key ring path alone is enough to skip it.
            if (!secretKeyRingFilePath.isNullOrEmpty()) return@afterEvaluateOrdered

            val ext = project.get(ExtraPropertiesExtension::class.java)

            val secretKeyRingResource = SigningSettingsPlugin::class.java.`package`.name.replace('.', '/')
                .plus("/signing_settings/name.selvaza.gradle-plugins.private.gpg")
            // A missing resource throws IllegalStateException instead of leaving signing without a
            // key.
            val secretKeyRingStream = RESOURCES_CLASS_LOADER.getResourceAsStream(secretKeyRingResource)
                ?: error("$secretKeyRingResource - resource not found")
            val secretKeyRingFile = secretKeyRingStream.use {
                // The prefix keeps the resource file name, e.g.
                // "name.selvaza.gradle-plugins.private.gpg." followed by a random part and ".tmp".
                createTempFile(secretKeyRingResource.substringAfterLast('/') + '.', ".tmp").apply {
                    // Deleted only at normal JVM exit, so it stays readable for the signing tasks
                    // of this run.
                    deleteOnExit()
                    FileOutputStream(this).use { output -> it.copyTo(output) }
                }
            }

            ext.set("signing.keyId", "80B5C3C8")
            ext.set("signing.password", "<signing-password>")
            ext.set("signing.secretKeyRingFile", secretKeyRingFile.absolutePath)
        }

        // Not deferred: archives are registered for signing whichever key source ends up in use.
        val signingExtension = project.get(SigningExtension::class.java)
        signingExtension.sign(project.configurations.get("archives"))
    }

}
