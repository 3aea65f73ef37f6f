/*
 * Exposes the current commit's date and time from the VCS service, plus the same instant in UTC
 * shaped as a Version. Both are null when there is no VCS service or no commit time.
 */
package name.selvaza.building.gradle_plugins

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoField
import name.selvaza.building.gradle_plugins.dsl.Version
import name.selvaza.building.gradle_plugins.vcs.getVCSService
import org.gradle.api.Project

open class VCSInfo(project: Project) {

    val currentCommitDateTime: LocalDateTime? = project.getVCSService()?.getCurrentCommitDateTime()

    /**
     * The commit time is taken as system-default zone time, shifted to UTC, and its time is
     * zero-padded, so 9:05:03 UTC gives "090503".
     */
    val currentCommitUTCDateTimeAsVersion: Version? = currentCommitDateTime?.let {
        it.atZone(ZoneId.systemDefault())
            .withZoneSameInstant(ZoneId.of("UTC"))
            .run {
                Version(
                    get(ChronoField.YEAR),
                    get(ChronoField.MONTH_OF_YEAR),
                    get(ChronoField.DAY_OF_MONTH),
                    "%02d%02d%02d".format(
                        get(ChronoField.HOUR_OF_DAY),
                        get(ChronoField.MINUTE_OF_HOUR),
                        get(ChronoField.SECOND_OF_MINUTE)
                    )
                )
            }
    }

}
