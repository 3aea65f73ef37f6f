package name.selvaza.building.gradle_plugins.vcs

import name.selvaza.building.gradle_plugins.dsl.Version

data class VCSVersion(
    val isSpecified: Boolean,
    val baseVersion: Version,
    val branchName: String?,
    val commitsAfterBaseVersion: Int,
    val hasUncommittedChanges: Boolean
) {

    /**
     * The base version itself on a clean checkout of the main branch at its tag; otherwise the next
     * patch with a suffix of the branch, the commits after the tag and "dirty", e.g. "1.2.4-3".
     */
    val version: Version get() {
        // Only a specified version, at its tag, off any branch and with no local changes is used
        // as it stands.
        if (isSpecified && commitsAfterBaseVersion == 0 && branchName == null && !hasUncommittedChanges) {
            return baseVersion
        }
        // Branch characters other than letters, digits, '.' and '_' become '-', e.g. "feature/x"
        // gives "feature-x".
        val suffix = listOfNotNull(
            branchName?.replace(Regex("[^A-Za-z0-9._]"), "-"),
            commitsAfterBaseVersion.takeIf { it > 0 }?.toString(),
            "dirty".takeIf { hasUncommittedChanges }
        ).joinToString("-")
        // E.g. base 1.2.3 with branch "dev" and 3 commits gives 1.2.4-dev-3. An unspecified base
        // with no branch, commits or changes gives 1.2.4 with no suffix.
        return baseVersion.copy(patch = baseVersion.patch + 1, suffix = suffix.ifEmpty { null })
    }

}
