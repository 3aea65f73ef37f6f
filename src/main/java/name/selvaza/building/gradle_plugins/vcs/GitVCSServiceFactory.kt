/*
 * Treats a directory as a Git repository when it contains a .git directory, and creates a
 * GitVCSService rooted there.
 */
package name.selvaza.building.gradle_plugins.vcs

import java.io.File

class GitVCSServiceFactory : VCSServiceFactory {

    override fun isDirMatches(repositoryRootDir: File): Boolean {
        return repositoryRootDir.resolve(".git").isDirectory
    }

    override fun createVCSService(repositoryRootDir: File): GitVCSService {
        return GitVCSService(repositoryRootDir)
    }

}
