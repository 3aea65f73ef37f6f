/*
 * Reads version data from a Git repository through JGit: the time of the HEAD commit, and a
 * version based on the nearest version tag in HEAD's history. Each call opens the .git directory
 * and closes both Repository and Git when done, so no state is kept between calls.
 * calculateVersion maps matching tags to parsed versions, counts commits from HEAD until it
 * reaches a tagged one, and adds the checked-out branch and working-tree status.
 */
package name.selvaza.building.gradle_plugins.vcs

import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import name.selvaza.building.gradle_plugins.VCSAutoVersionExtension
import name.selvaza.building.gradle_plugins.dsl.Version
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.Ref
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.storage.file.FileRepositoryBuilder

class GitVCSService(override val repositoryRootDir: File) : VCSService {

    override fun getCurrentCommitDateTime(): LocalDateTime? {
        FileRepositoryBuilder.create(repositoryRootDir.resolve(".git")).use { repository: Repository ->
            return Git(repository).use { git ->
                // Without commits HEAD does not resolve, and there is nothing to log.
                if (repository.resolve(Constants.HEAD) == null) return null
                // With a max count of 1 the log yields only the HEAD commit, and its commit time
                // in epoch seconds becomes local time in the system default zone.
                git.log()
                    .setMaxCount(1)
                    .call()
                    .firstOrNull()
                    ?.commitTime
                    ?.let { Instant.ofEpochSecond(it.toLong()) }
                    ?.atZone(ZoneId.systemDefault())
                    ?.toLocalDateTime()
            }
        }
    }

    override fun calculateVersion(vcsAutoVersion: VCSAutoVersionExtension): VCSVersion {
        FileRepositoryBuilder.create(repositoryRootDir.resolve(".git")).use { repository: Repository ->
            return Git(repository).use { git ->
                val versionTagPrefixes = vcsAutoVersion.versionTagPrefixes
                    .asSequence()
                    .flatMap {
                        // Each prefix yields itself and four separator variants, so "v" gives "v",
                        // "v ", "v-", "v:" and "v/". In descending order a string comes after its
                        // own prefixes, so "v-" is tried before "v", and the tag "v-1.2" leaves
                        // "1.2" to parse.
                        sequenceOf(
                            it,
                            "$it ",
                            "$it-",
                            "$it:",
                            "$it/"
                        )
                    }
                    .sortedDescending()

                val tags = git
                    .tagList()
                    .call()
                    .asSequence()
                    .mapNotNull { tagRef: Ref ->
                        val tagName = tagRef.name.substringAfter("refs/tags/")
                        // A tag is dropped if no prefix matches or if the rest is not a parsable
                        // version; toMap keeps the last tag when two parse to the same version.
                        val prefix = versionTagPrefixes.find { tagName.startsWith(it) } ?: return@mapNotNull null
                        val version = Version.parseOrNull(tagName.substring(prefix.length).trim()) ?: return@mapNotNull null
                        // Listed refs may not be peeled, and only a peeled one has the commit id
                        // of an annotated tag.
                        version to repository.refDatabase.peel(tagRef)
                    }
                    .toMap()

                // If no tagged commit is found, isSpecified stays false, the base stays Version()
                // and the count equals every commit walked.
                var isSpecified = false
                var commitsAfterBaseVersion = 0
                var baseVersion = Version()

                // The nearest tagged commit in history gives the base version. Without commits HEAD
                // does not resolve, and no commit is walked.
                val revCommits = if (repository.resolve(Constants.HEAD) != null) git.log().call() else emptyList()
                // JGit's log from HEAD gives commits newest first, so the first tagged commit sets
                // the base and the commits before it are counted.
                for (revCommit: RevCommit in revCommits) {
                    // An annotated tag reaches its commit through the peeled id and a lightweight
                    // tag through its own object id; every tag is scanned for each commit.
                    val tagEntry = tags.entries
                        .find { it.value.peeledObjectId == revCommit.id || it.value.objectId == revCommit.id }
                    if (tagEntry == null) {
                        // Example: if HEAD and its parent are untagged and the grandparent is
                        // tagged 1.0, the base is 1.0 and the count is 2.
                        ++commitsAfterBaseVersion
                        continue
                    }
                    baseVersion = tagEntry.key
                    isSpecified = true
                    break
                }
                baseVersion = baseVersion.withSuffix(null)

                // JGit returns the short branch name, or the commit id when HEAD is detached.
                val branchNameCheckedOut = repository.branch

                VCSVersion(
                    isSpecified,
                    baseVersion,
                    if (vcsAutoVersion.mainBranchName != branchNameCheckedOut) {
                        // A branch is passed on only if it is not the configured main branch; the
                        // main branch gives null.
                        branchNameCheckedOut
                    } else {
                        null
                    },
                    commitsAfterBaseVersion,
                    git.status().call().hasUncommittedChanges()
                )
            }
        }
    }

}
