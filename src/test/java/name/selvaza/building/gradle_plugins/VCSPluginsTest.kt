/*
 * Checks the version and commit-time plugins against a real git repository made with
 * VCSVersionTest's git and commit helpers, and against a ProjectBuilder project outside any
 * repository. On a commit tagged v1.2.3 the version must be exactly 1.2.3, and one more commit
 * must give 1.2.4-1-SNAPSHOT. The commit time is checked against git's own timestamp, reformatted
 * in UTC.
 */
package name.selvaza.building.gradle_plugins

import java.time.Instant
import java.time.ZoneOffset
import name.selvaza.building.gradle_plugins.vcs.VCSVersionTest.Companion.commit
import name.selvaza.building.gradle_plugins.vcs.VCSVersionTest.Companion.git
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VCSPluginsTest {

    @Test
    fun `sets the version from git tags and tells the commit time`() {
        // Ignoring .gradle/ and build/ keeps the files the build itself writes from making the
        // working tree dirty.
        val dir = GradleBuild.fixture(".gitignore" to ".gradle/\nbuild/", "build.gradle" to GradleBuild.BUILDSCRIPT + """
            apply plugin: name.selvaza.building.gradle_plugins.VCSAutoVersionPlugin
            apply plugin: name.selvaza.building.gradle_plugins.VCSInfoPlugin
            vcsAutoVersion { mainBranchName = 'main' }
            task printVersion { doLast { println "version=${'$'}version utc=${'$'}{vcsInfo.currentCommitUTCDateTimeAsVersion}" } }
        """.trimIndent())
        git(dir, "init", "-q", "-b", "main")
        commit(dir)
        git(dir, "tag", "-a", "v1.2.3", "-m", "release")

        // git gives the commit time as epoch seconds, and it is turned into a UTC time.
        val commitTime = Instant.ofEpochSecond(git(dir, "log", "-1", "--format=%ct").toLong()).atZone(ZoneOffset.UTC)
        // Formats the time as year.month.day-HHmmss, with month and day unpadded and hour, minute
        // and second padded to two digits.
        val utc = "%d.%d.%d-%02d%02d%02d".format(commitTime.year, commitTime.monthValue, commitTime.dayOfMonth, commitTime.hour, commitTime.minute, commitTime.second)
        GradleBuild.run(dir, "printVersion").let { assertTrue(it, it.contains("version=1.2.3 utc=$utc")) }

        commit(dir)
        // One commit past the tag bumps the patch, appends the commit count 1 and adds -SNAPSHOT.
        GradleBuild.run(dir, "printVersion").let { assertTrue(it, it.contains("version=1.2.4-1-SNAPSHOT")) }
    }

    @Test
    fun `leaves the version alone outside git`() {
        val project = ProjectBuilder.builder().build()
        project.pluginManager.apply(VCSAutoVersionPlugin::class.java)
        project.pluginManager.apply(VCSInfoPlugin::class.java)

        // With no repository the plugins keep Gradle's default version and report no commit time.
        assertEquals("unspecified", project.version.toString())
        assertNull(project.extensions.getByType(VCSInfo::class.java).currentCommitDateTime)
    }

}
