/*
 * Answers whether a class is present in any jar, zip or class folder of a file collection. It
 * reads only class headers with ASM. The names from each file go into one map shared by all
 * instances, and ArtifactsCacheCleanerPlugin empties that map.
 */
package name.selvaza.building.gradle_plugins.artifact

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile
import name.selvaza.building.gradle_plugins.utils.ASM_API
import name.selvaza.building.gradle_plugins.utils.OnlyClassInfoVisitor
import org.gradle.api.file.FileCollection
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor

/**
 * Jars and class folders of a file collection, asked for the classes they hold. The class names read
 * from each file are cached, keyed by its path and last-modified time, until the build finishes
 * (see ArtifactsCacheCleanerPlugin).
 */
class CachedArtifactsCollection(private val files: FileCollection) {

    /**
     * Stops at the first file that holds the name. Names are dotted binary names, so a nested
     * class is asked for as a.B$C.
     */
    fun containsClass(name: String): Boolean = files.any { name in getClassNames(it) }

    companion object {
        private val classNamesCache = ConcurrentHashMap<String, Set<String>>()

        fun clearCache() = classNamesCache.clear()

        /**
         * A changed last-modified time makes a new key, so a rewritten jar is read again. Its old
         * entry stays until clearCache.
         */
        private fun getClassNames(file: File): Set<String> = classNamesCache.computeIfAbsent("${file.absolutePath}:${file.lastModified()}") {
            val classNames = mutableSetOf<String>()
            val visitor = OnlyClassInfoVisitor(object : ClassVisitor(ASM_API) {
                override fun visit(version: Int, access: Int, name: String, signature: String?, superName: String?, interfaces: Array<out String>?) {
                    classNames += name.replace('/', '.')
                }
            })
            // Skipping code, debug data and frames still lets visit receive the header, and the
            // name in that header is all this needs.
            fun read(bytes: ByteArray) = ClassReader(bytes).accept(visitor, ClassReader.SKIP_CODE or ClassReader.SKIP_DEBUG or ClassReader.SKIP_FRAMES)

            if (file.isDirectory) {
                // Every .class file at any depth of the folder is read.
                file.walk().filter { it.isFile && it.name.endsWith(".class") }.forEach { read(it.readBytes()) }
            } else if (file.isFile && (file.name.endsWith(".jar") || file.name.endsWith(".zip"))) {
                ZipFile(file).use { zip ->
                    zip.entries().asSequence()
                        .filter { !it.isDirectory && it.name.endsWith(".class") }
                        .forEach { entry -> read(zip.getInputStream(entry).use { it.readBytes() }) }
                }
            }
            // A file that is neither a folder nor a .jar or .zip, including one that doesn't
            // exist, caches an empty set.
            classNames
        }
    }

}
