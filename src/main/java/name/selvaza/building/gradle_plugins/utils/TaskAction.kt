/*
 * Ordered step on a task; because the type is contravariant, an action for Task fits any subtype.
 */
package name.selvaza.building.gradle_plugins.utils

import org.gradle.api.Task

interface TaskAction<in TaskType : Task> : Ordered {
    fun execute(task: TaskType)
}
