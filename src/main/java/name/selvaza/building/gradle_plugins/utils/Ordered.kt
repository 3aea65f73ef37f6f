package name.selvaza.building.gradle_plugins.utils

import org.gradle.api.Task

/**
 * Sorted by order, lowest first.
 */
interface Ordered : Comparable<Ordered> {
    val order: Int

    override fun compareTo(other: Ordered) = order.compareTo(other.order)
}

open class AfterEvaluateProjectActionsExtension {
    val actions = mutableListOf<ProjectAction>()
}

/**
 * Covariant, so the actions of any task type can be run from a star-projected extension.
 */
open class DoFirstTaskActionsExtension<out T : Task> {
    val actions = mutableListOf<TaskAction<@UnsafeVariance T>>()
}

open class DoLastTaskActionsExtension<out T : Task> {
    /**
     * Same as DoFirstTaskActionsExtension, for the actions run last.
     */
    val actions = mutableListOf<TaskAction<@UnsafeVariance T>>()
}
