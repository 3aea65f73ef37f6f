/*
 * Holds one mutable flag, defaulting to true, in an open class.
 */
package name.selvaza.building.gradle_plugins

open class AgentExtension {
    var autoAppendAgentsFromClasspath: Boolean = true
}
