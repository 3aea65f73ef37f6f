/*
 * Exposes the plugin's own class loader, obtained through an otherwise empty marker class.
 */
package name.selvaza.building.gradle_plugins.utils

internal class ResourcesLoader

val RESOURCES_CLASS_LOADER: ClassLoader = ResourcesLoader::class.java.classLoader
