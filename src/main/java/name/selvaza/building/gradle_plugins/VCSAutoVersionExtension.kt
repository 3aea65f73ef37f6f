/*
 * Settings passed to VCS version calculation: main branch name and version tag prefixes.
 */
package name.selvaza.building.gradle_plugins

open class VCSAutoVersionExtension {
    var mainBranchName: String = "master"
    var versionTagPrefixes: MutableSet<String> = mutableSetOf("version", "ver", "v")
}
