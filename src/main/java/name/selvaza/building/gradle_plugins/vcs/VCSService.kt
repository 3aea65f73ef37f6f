package name.selvaza.building.gradle_plugins.vcs

import java.io.File
import java.time.LocalDateTime
import name.selvaza.building.gradle_plugins.VCSAutoVersionExtension
import org.gradle.api.Project

interface VCSService {
    val repositoryRootDir: File

    fun getCurrentCommitDateTime(): LocalDateTime?

    fun calculateVersion(vcsAutoVersion: VCSAutoVersionExtension): VCSVersion
}

interface VCSServiceFactory {
    fun isDirMatches(repositoryRootDir: File): Boolean

    fun createVCSService(repositoryRootDir: File): VCSService
}

/**
 * Factories are tried in order for each folder, but the nearest matching folder wins over factory
 * order.
 */
private val vcsServiceFactories = listOf<VCSServiceFactory>(GitVCSServiceFactory())

/**
 * The service of the first of the project dir and its parents that a factory matches, else null.
 */
fun Project.getVCSService(): VCSService? = generateSequence(projectDir.absoluteFile) { it.parentFile }
    .mapNotNull { dir -> vcsServiceFactories.find { it.isDirMatches(dir) }?.createVCSService(dir) }
    .firstOrNull()
