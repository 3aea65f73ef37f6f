/*
 * Publishing metadata set from a build script: optional names and URLs, plus license and developer
 * lists that callers append to.
 */
package name.selvaza.building.gradle_plugins

open class PublishSettingsExtension {
    var displayName: String? = null
    var description: String? = null
    var url: String? = null
    var scmUrl: String? = null
    val licenses = mutableListOf<LicenseInfo>()
    val developers = mutableListOf<DeveloperInfo>()

    /**
     * JvmOverloads gives Java and Groovy callers a two-argument constructor that uses the repo
     * default.
     */
    data class LicenseInfo @JvmOverloads constructor(val name: String, val url: String, val distribution: String = "repo")

    data class DeveloperInfo(val id: String, val name: String, val email: String)
}
