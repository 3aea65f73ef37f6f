/*
 * Kotlin extensions for Gradle build logic: a project identifier, project state flags, lookups
 * over conventions and extensions, plugin hooks, ordered lifecycle and task actions, detached
 * copies of configurations for resolution, and container helpers. Ordered actions are kept in an
 * extension created on first use, whose creation also registers a single Gradle hook. Later calls
 * only add to that extension's list, which the hook sorts and runs. Lookups try the convention
 * first, then the extension container. When both fail, the first failure is attached as suppressed
 * to the thrown one.
 */
package name.selvaza.building.gradle_plugins.utils

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import org.gradle.api.Action
import org.gradle.api.DomainObjectCollection
import org.gradle.api.NamedDomainObjectCollection
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.NamedDomainObjectSet
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.ConfigurationContainer
import org.gradle.api.artifacts.ModuleDependency
import org.gradle.api.artifacts.result.ResolvedDependencyResult
import org.gradle.api.attributes.Attribute
import org.gradle.api.internal.artifacts.configurations.ConfigurationInternal
import org.gradle.api.internal.project.ProjectStateInternal
import org.gradle.api.plugins.AppliedPlugin
import org.gradle.api.plugins.Convention
import org.gradle.api.plugins.ExtensionContainer
import org.gradle.api.plugins.UnknownPluginException
import org.gradle.api.tasks.TaskCollection
import org.gradle.api.tasks.TaskState

/**
 * Joins group and name, turns colons into dots, collapses repeated dots and strips dots at the
 * ends. For example, group "org" and name ":sub:proj" give "org.:sub:proj", then "org..sub.proj",
 * then "org.sub.proj". An empty group gives ".app", which becomes "app".
 */
val Project.id: String get() {
    val builder = StringBuilder()
    group?.let { builder.append(it.toString()).append('.') }
    builder.append(name)

    var result = builder.toString()
    result = result.replace(':', '.')
    // One replace pass can leave pairs behind, since "..." becomes "..", so it loops until no pair
    // is left.
    while (result.contains("..")) {
        result = result.replace("..", ".")
    }
    result = result.trim('.')

    return result
}

/**
 * Reads a flag that exists only on the internal state type, so the cast throws if the state is
 * some other implementation.
 */
val Project.isExecuting: Boolean get() {
    return (state as ProjectStateInternal).executing
}

val Project.isExecuted: Boolean get() {
    return state.executed
}

val Project.hasFailure: Boolean get() {
    return state.failure != null
}



/**
 * Convention lookup first. If that throws, the extension lookup's exception is thrown with the
 * first one attached as suppressed.
 */
operator fun <T: Any> Project.get(type: Class<T>): T {
    try {
        return convention.get(type)
    } catch (conventionException: Throwable) {
        try {
            return extensions.get(type)
        } catch (e: Throwable) {
            e.addSuppressed(conventionException)
            throw e
        }
    }
}



fun Project.applyPlugin(id: String, action: () -> Unit = {}) {
    pluginManager.apply(id)
    action()
}

/**
 * An unknown id silently skips both the plugin and the action. Other failures from apply still
 * propagate.
 */
fun Project.applyPluginIfExists(id: String, action: () -> Unit = {}) {
    try {
        pluginManager.apply(id)
    } catch (e: UnknownPluginException) {
        return
    }

    action()
}

fun <T: Plugin<Project>> Project.applyPlugin(type: Class<T>, action: () -> Unit = {}) {
    pluginManager.apply(type)
    action()
}



fun <T: Task> Project.configureTasks(type: Class<T>, configurer: (T) -> Unit) {
    this.tasks.configure(type, configurer)
}



fun Project.withPlugin(id: String, action: Project.() -> Unit) {
    pluginManager.withPlugin(id) { this.action() }
}

/**
 * Runs the action once, when the last of the listed plugins is applied, whatever order they come
 * in.
 */
fun Project.withPlugins(vararg ids: String, action: Project.() -> Unit) {
    require(ids.isNotEmpty()) { "empty ids" }

    // Each registration decrements once. A duplicated id registers twice, so "a","a" fires after
    // "a" alone.
    val counter = AtomicInteger(ids.size)

    val callback = Action<AppliedPlugin> {
        if (counter.decrementAndGet() == 0) {
            action()
        }
    }

    ids.forEach { id ->
        pluginManager.withPlugin(id, callback)
    }
}

/**
 * The flag lets only the first applied plugin run the action. Later ones are ignored.
 */
fun Project.withOneOfPlugin(vararg ids: String, action: Project.() -> Unit) {
    require(ids.isNotEmpty()) { "empty ids" }

    val isExecuted = AtomicBoolean(false)

    val callback = Action<AppliedPlugin> {
        if (isExecuted.compareAndSet(false, true)) {
            action()
        }
    }

    ids.forEach { id ->
        pluginManager.withPlugin(id, callback)
    }
}



fun Project.afterEvaluate(action: ProjectAction) {
    // onCreate runs only when the extension is first made, so each project gets exactly one Gradle
    // afterEvaluate hook. That hook runs every collected action in natural sort order.
    val ext = extensions.getOrCreate<AfterEvaluateProjectActionsExtension, AfterEvaluateProjectActionsExtension>(AfterEvaluateProjectActionsExtension::class.java, onCreate = { ext ->
        afterEvaluate { ext.actions.sorted().forEach { it.execute(this) } }
    })
    ext.actions.add(action)
}

/**
 * Wraps a plain lambda with an explicit order so it can be sorted among other queued actions.
 */
fun Project.afterEvaluateOrdered(order: Int = 0, action: (Project) -> Unit) {
    afterEvaluate(object : ProjectAction {
        override val order = order
        override fun execute(project: Project) = action(project)
    })
}


fun <TT: Task> TT.doFirst(action: TaskAction<in TT>) {
    // Keeps the list on the task's own extensions and registers a single Gradle doFirst when it is
    // created. The cast restores the task type that the wildcard lookup loses.
    @Suppress("UNCHECKED_CAST")
    val ext = extensions.getOrCreate<DoFirstTaskActionsExtension<*>, DoFirstTaskActionsExtension<*>>(DoFirstTaskActionsExtension::class.java, onCreate = { ext ->
        this.doFirst { ext.actions.sorted().forEach { it.execute(this) } }
    }) as DoFirstTaskActionsExtension<TT>
    ext.actions.add(action)
}

fun <TT: Task> TT.doFirstOrdered(order: Int = 0, action: TT.() -> Unit) {
    this.doFirst(object : TaskAction<TT> {
        override val order = order
        override fun execute(task: TT) = task.action()
    })
}


fun <TT: Task> TT.doLast(action: TaskAction<in TT>) {
    // Same scheme as doFirst, but the single hook is added with Gradle's doLast.
    @Suppress("UNCHECKED_CAST")
    val ext = extensions.getOrCreate<DoLastTaskActionsExtension<*>, DoLastTaskActionsExtension<*>>(DoLastTaskActionsExtension::class.java, onCreate = { ext ->
        this.doLast { ext.actions.sorted().forEach { it.execute(this) } }
    }) as DoLastTaskActionsExtension<TT>
    ext.actions.add(action)
}

fun <TT: Task> TT.doLastOrdered(order: Int = 0, action: TT.() -> Unit) {
    this.doLast(object : TaskAction<TT> {
        override val order = order
        override fun execute(task: TT) = task.action()
    })
}



val TaskState.failed: Boolean get() {
    return failure != null
}



/**
 * Matches configurations that extend no others. The result is a live view of the container.
 */
fun ConfigurationContainer.findRootConfigurations(): NamedDomainObjectSet<Configuration> {
    return matching { it.extendsFrom.isEmpty() }
}



fun ConfigurationContainer.resolveCopyOf(vararg configurations: Configuration): Set<ResolvedDependencyResult> {
    return this.resolveCopyOf(configurations.toList())
}

/**
 * Resolves copies so the given configurations are not resolved themselves. Only successful
 * dependency results are returned.
 */
fun ConfigurationContainer.resolveCopyOf(configurations: Collection<Configuration>): Set<ResolvedDependencyResult> {
    if (configurations.isEmpty()) {
        return emptySet()
    }

    // Recursively builds a detached copy of conf and of each configuration it extends, then makes
    // target extend the copy. This mirrors the original hierarchy under the root.
    fun extendsFromCopy(target: Configuration, conf: Configuration) {
        val configuration = detachedConfiguration().apply {
            val attrs = attributes
            conf.attributes.keySet().forEach { key ->
                @Suppress("UNCHECKED_CAST")
                val attrKey = (key as Attribute<Any?>)
                attrs.attribute(attrKey, conf.attributes.getAttribute(attrKey))
            }

            // Internal state that the public API doesn't allow to copy
            this.setField("resolutionStrategy", conf.resolutionStrategy)

            isTransitive = conf.isTransitive
            dependencies.addAll(conf.dependencies)

            // Only the group and module of each exclude rule are copied, and a rule with neither
            // becomes an empty exclude.
            conf.excludeRules.forEach { rule ->
                exclude(mutableMapOf<String, String>().apply {
                    rule.group?.let { put("group", it) }
                    rule.module?.let { put("module", it) }
                })
            }

            this.setField("defaultDependencyActions", conf.getField("defaultDependencyActions"))
        }

        conf.extendsFrom.forEach { extendsFromCopy(configuration, it) }
        target.extendsFrom(configuration)
    }

    val rootConf = detachedConfiguration()
    // Every requested configuration hangs off one detached root, so the whole set resolves
    // together.
    configurations.forEach { extendsFromCopy(rootConf, it) }

    (rootConf as ConfigurationInternal).runDependencyActions()
    // Resolving a detached configuration reads only its own dependencies, not those of the detached
    // copies it extends, so the root takes them all.
    rootConf.dependencies.addAll(rootConf.allDependencies.toList())

    // Returns early when the copies hold no dependencies at all, even after the default dependency
    // actions have run.
    if (rootConf.allDependencies.isEmpty()) {
        return emptySet()
    }

    // Unresolved results are dropped by the type filter.
    return rootConf.incoming.resolutionResult.allDependencies
        .asSequence()
        .filterIsInstance(ResolvedDependencyResult::class.java)
        .toSet()
}



/**
 * Makes the configuration non-transitive, along with every module dependency it has now or gains
 * later.
 */
fun Configuration.makeNotTransitive() {
    isTransitive = false
    dependencies.configure {
        if (it is ModuleDependency) {
            it.isTransitive = false
        }
    }
}



/**
 * Plugin conventions are consulted only when this container is also a Convention.
 */
fun <T: Any> ExtensionContainer.get(type: Class<T>): T {
    var suppressedException: Throwable? = null
    try {
        if (this is Convention) {
            return getPlugin(type)
        }
    } catch (e: Throwable) {
        suppressedException = e
    }

    try {
        return getByType(type)
    } catch (e: Throwable) {
        if (suppressedException != null) {
            e.addSuppressed(suppressedException)
        }
        throw e
    }
}



@Suppress("UNCHECKED_CAST")
fun <T: Any, U: T> ExtensionContainer.getOrCreate(
    type: Class<T>,
    name: String? = null,
    implType: Class<U>? = null,
    vararg arguments: Any,
    onCreate: (T) -> Unit = {}
): T {
    // Returns any existing extension of the type. The name, implementation type, arguments and
    // onCreate then have no effect.
    findByType(type)?.let { return it }

    // A default name is made from the class name, so "a.b.C" becomes "a_b_C".
    val finalName: String = name ?: type.name.replace('.', '_')
    val finalImplType: Class<out T> = implType ?: type

    val extension = create(type, finalName, finalImplType, *arguments)
    onCreate(extension)
    return extension
}



/**
 * A name that is already taken makes add throw IllegalArgumentException. That is swallowed, so the
 * existing entry stays.
 */
fun ExtensionContainer.addIfNotContains(name: String, extension: Any) {
    try {
        add(name, extension)
    } catch (e: IllegalArgumentException) {
        // Already added
    }
}



fun <T: Any, K: T> DomainObjectCollection<T>.get(type: Class<K>): DomainObjectCollection<K> {
    return withType(type)
}

fun <T: Any> DomainObjectCollection<T>.configure(configurer: (T) -> Unit) {
    all(configurer)
}

fun <T: Any, K: T> DomainObjectCollection<T>.configure(type: Class<K>, configurer: (K) -> Unit) {
    get(type).all(configurer)
}



operator fun <T: Any> NamedDomainObjectCollection<T>.get(name: String): T {
    return getByName(name)
}

/**
 * The configurer runs only when the object is created. An existing one is returned unchanged.
 */
fun <T: Any> NamedDomainObjectContainer<T>.getOrCreate(name: String, configurer: (T) -> Unit = {}): T {
    return findByName(name) ?: create(name, configurer)
}

fun <T: Any> NamedDomainObjectContainer<T>.createIfNotExists(name: String, configurer: (T) -> Unit = {}) {
    this.getOrCreate(name, configurer)
}



/**
 * Configures the named object once, whenever it appears, even if it is added later.
 */
fun <T: Any> NamedDomainObjectCollection<T>.configure(name: String, configurer: (T) -> Unit) {
    val hasObjectWithName = AtomicBoolean(false)

    // Fires for every element added, not just the named one. It looks the name up each time, and
    // the flag keeps the configurer to one call.
    all(Action<T> {
        findByName(name)
            ?.let {
                if (hasObjectWithName.compareAndSet(false, true)) {
                    configurer(it)
                }
            }
    })
    // Clears the flag once the name is gone, so an object re-added under that name gets configured
    // again.
    whenObjectRemoved(Action<T> {
        if (findByName(name) == null) {
            hasObjectWithName.set(false)
        }
    })
}

fun <T: Any, K: T> NamedDomainObjectCollection<T>.get(type: Class<K>): NamedDomainObjectCollection<K> {
    return withType(type)
}



/**
 * The cast is unchecked, so a wrong T fails only where the caller uses the value.
 */
fun <T: Any> Convention.get(name: String): T {
    @Suppress("UNCHECKED_CAST")
    return getByName(name) as T
}

/**
 * Same fallback as the project lookup: by plugin first, then by type, with the first failure
 * attached as suppressed.
 */
fun <T: Any> Convention.get(type: Class<T>): T {
    try {
        return getPlugin(type)
    } catch (suppressedException: Throwable) {
        try {
            return getByType(type)
        } catch (e: Throwable) {
            e.addSuppressed(suppressedException)
            throw e
        }
    }
}



fun <T: Task, K: T> TaskCollection<T>.get(type: Class<K>): TaskCollection<K> {
    return withType(type)
}
