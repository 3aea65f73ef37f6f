/*
 * Extension helpers that read and rewrite IntelliJ IDEA project XML, both the directory-based
 * files under the root project's .idea folder and the root-level .ipr/.iws files. Each edit parses
 * a file into a DOM Document, changes it, and writes it back through a Transformer set up by
 * withIdeaXmlConfigSettings. writeComponentIfNotExists checks every candidate file for a component
 * of that name before adding one. addIdeaListStringValuesIfNotContains keeps the item indexes and
 * the size attribute of a list consistent.
 */
package name.selvaza.building.gradle_plugins.utils

import java.io.File
import javax.xml.transform.OutputKeys
import javax.xml.transform.Transformer
import org.gradle.plugins.ide.idea.model.IdeaModel
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

val IDEA_CONFIG_PROJECT_VERSION = "4"

/**
 * The action runs in a buildFinished callback, so it runs after the build rather than at
 * configuration time.
 */
fun IdeaModel.setup(action: IdeaModel.() -> Unit) = project.project.gradle.buildFinished { action() }
/**
 * All actions run in the given order within a single callback.
 */
fun IdeaModel.setup(vararg actions: IdeaModel.() -> Unit) = project.project.gradle.buildFinished { actions.forEach { it() } }


/**
 * The action returns null to leave a file as it is. A returned Document, which may be the same
 * instance, is written back over the file.
 */
fun IdeaModel.processConfigs(action: (configDocument: Document) -> Document?) {
    val rootProject = project.project.rootProject

    fun processXmlFile(xmlFile: File) {
        val source = parseDocument(xmlFile)
        val result = action(source) ?: return
        // outputStream truncates the file, which is safe here only because the source was fully
        // parsed beforehand.
        xmlFile.outputStream().use {
            createStripSpaceTransformer()
                    .withIdeaXmlConfigSettings()
                    .transform(result, it)
        }
    }

    // walk recurses, so matching file names at any depth under .idea are processed.
    rootProject.rootDir.resolve(".idea")
            .walk()
            .filter {
                it.name == "encodings.xml"
                        || it.name == "workspace.xml"
                        || it.name.matches(Regex("html-plugin(\\-.*)?\\.xml"))
            }
            .filter { it.isFile }
            .forEach { processXmlFile(it) }


    for (ext in arrayOf("ipr", "iws")) {
        // The file is named after the root project; for a root project named app, this checks
        // app.ipr and app.iws.
        val xmlFile = rootProject.rootDir.resolve("${rootProject.name}.$ext")
        if (xmlFile.isFile) {
            processXmlFile(xmlFile)
        }
    }
}


/**
 * The default wrapper is used only when the target file does not exist yet, so it becomes the root
 * of the new document.
 */
fun IdeaModel.writeComponentIfNotExists(
        componentName: String,
        ideaConfigType: IdeaConfigType,
        xmlConfigRelativePath: String,
        wrapperNodeCreator: Document.() -> Node = { appendElement("application") }
) {
    val rootProject = project.project.rootProject

    fun File.isXmlFileWithComponent(): Boolean {
        if (!isFile) return false
        val document = parseDocument(this)
        return document.hasIdeaComponentElement(componentName)
    }

    val ideaDir = rootProject.rootDir.resolve(".idea")
    // The directory-based check is skipped entirely when the .idea folder is absent.
    if (ideaDir.isDirectory) {
        val xmlFile = ideaDir.resolve(xmlConfigRelativePath)
        if (!xmlFile.isXmlFileWithComponent()) {
            // A component with the same name in any other .xml file under .idea counts as already
            // present, so no duplicate is added.
            val isAlreadyPresentInAnotherFile = ideaDir.walk()
                    .filter { it.name.endsWith(".xml") && it != xmlFile }
                    .any { it.isXmlFileWithComponent() }
            if (!isAlreadyPresentInAnotherFile) {
                val document: Document
                val rootNode: Node

                // An existing file gets the component under its root element, while a new file
                // gets it under the wrapper node.
                if (xmlFile.isFile) {
                    document = parseDocument(xmlFile)
                    rootNode = document.documentElement
                } else {
                    document = newDocument()
                    rootNode = document.wrapperNodeCreator()
                }

                rootNode.appendIdeaComponentElement(componentName)

                xmlFile.outputStream().use {
                    createTransformer()
                            .withIdeaXmlConfigSettings()
                            .transform(document, it)
                }
            }
        }
    }

    // The method returns as soon as any root-level file whose extension is a lowercased
    // IdeaConfigType name already holds the component.
    for (configType in IdeaConfigType.values()) {
        val xmlFile = rootProject.rootDir.resolve("${rootProject.name}.${configType.name.toLowerCase()}")
        if (xmlFile.isXmlFileWithComponent()) return
    }

    val xmlFile = rootProject.rootDir.resolve("${rootProject.name}.${ideaConfigType.name.toLowerCase()}")
    // A component is only appended to a file-based config that already exists; no new file is
    // created here.
    if (xmlFile.isFile) {
        parseDocument(xmlFile).apply {
            documentElement.appendIdeaComponentElement(componentName)
            xmlFile.outputStream().use {
                createTransformer()
                        .withIdeaXmlConfigSettings()
                        .transform(this, it)
            }
        }
    }
}


fun Document.hasIdeaComponentElement(componentName: String) = findIdeaComponentElement(componentName) != null
/**
 * This searches component elements at any depth and returns the first one whose name attribute
 * equals componentName, or null if none matches.
 */
fun Document.findIdeaComponentElement(componentName: String): Element? {
    return getElementsByTagName("component")
            .let { nodes ->
                if (nodes.isNotEmpty) {
                    (0 until nodes.length).asSequence()
                            .map { nodes.item(it) }
                            .find { it is Element && componentName == it.getAttribute("name") }
                } else null
            }
            as? Element
}

fun Node.appendIdeaComponentElement(componentName: String) = appendElement("component", mapOf("name" to componentName))


/**
 * The method returns true if an item was added or the list callback fired. Because itemNodes grows
 * as items are appended, a value repeated in values is added only once.
 */
fun Node.addIdeaListStringValuesIfNotContains(values: Iterable<String>): Boolean {
    var wasChanged = false
    val list = findOrAppendElement("list") { wasChanged = true }
    val itemNodes = list.getChildElements("item").toMutableList()

    for (value in values) {
        val hasSameValue = itemNodes.any {
            // Existing items are matched on itemvalue alone; their class attribute is ignored.
            value == it.getAttribute("itemvalue")
        }
        if (!hasSameValue) {
            itemNodes += list.appendElement("item", mapOf(
                    "class" to "java.lang.String",
                    "itemvalue" to value
            ))
            wasChanged = true
        }
    }

    // Indexes are renumbered from zero in item order; for example, two existing items and one new
    // item become 0, 1 and 2.
    if (wasChanged) {
        // update indexes
        for ((index, itemNode) in itemNodes.withIndex()) {
            itemNode.setAttribute("index", index.toString())
        }
    }

    // update size
    list.setAttribute("size", "${itemNodes.size}")

    return wasChanged
}


/**
 * The transformer is returned as is, so it can be chained straight into transform.
 */
fun <T : Transformer> T.withIdeaXmlConfigSettings(): T {
    setOutputProperty(OutputKeys.STANDALONE, "yes")
    setOutputProperty(OutputKeys.ENCODING, "UTF-8")
    setOutputProperty(OutputKeys.METHOD, "xml")
    withIndention(2)
    return this
}
