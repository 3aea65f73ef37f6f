/*
 * Builds, queries and serializes W3C DOM documents with the JDK XML APIs. One namespace-aware
 * DocumentBuilder, one TransformerFactory and one XPathFactory are created when this code is first
 * used, and every function here shares them. newDocument, parseDocument and transformToDocument
 * all use that builder. Every createTransformer overload wraps its input in a Source, passes it to
 * the Source-taking variant, and then applies the caller's configurer. Node extensions find and
 * append child elements by name, NodeList extensions loop over the index-based DOM list, and
 * Transformer extensions pair readers, streams and nodes with the matching Source and Result
 * types.
 */
package name.selvaza.building.gradle_plugins.utils

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.io.Reader
import java.io.StringWriter
import java.io.Writer
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.Source
import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMResult
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import javax.xml.transform.stream.StreamSource
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathExpression
import javax.xml.xpath.XPathFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import org.w3c.dom.Text

/**
 * Namespace awareness gives parsed elements a local name, which getChildElements compares.
 * setFeature throws ParserConfigurationException for a feature the parser does not support, and
 * that would fail this initialization.
 */
private val documentBuilderFactory: DocumentBuilderFactory = DocumentBuilderFactory.newInstance().apply {
    isNamespaceAware = true
    // Don't resolve external entities or load external DTDs
    setFeature("http://xml.org/sax/features/external-general-entities", false)
    setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    isExpandEntityReferences = false
}
/**
 * This one instance serves newDocument, parseDocument and transformToDocument.
 */
private val documentBuilder: DocumentBuilder = documentBuilderFactory.newDocumentBuilder()
private val transformerFactory: TransformerFactory = TransformerFactory.newInstance()!!
private val xpathFactory: XPathFactory = XPathFactory.newInstance()!!

fun newDocument(): Document = documentBuilder.newDocument()

fun parseDocument(file: File): Document = documentBuilder.parse(file)


/**
 * With no source, the factory returns an identity transformer that copies input to output
 * unchanged. With a source, that source is compiled as an XSLT stylesheet. The configurer runs
 * before the transformer is returned, for example { withIndention() }.
 */
fun createTransformer(
    source: Source? = null,
    configurer: Transformer.() -> Unit = {}
): Transformer = (if (source != null) transformerFactory.newTransformer(source) else transformerFactory.newTransformer())
    .apply(configurer)

fun createTransformer(reader: Reader, configurer: Transformer.() -> Unit = {}) = createTransformer(StreamSource(reader), configurer)

fun createTransformer(inputStream: InputStream, configurer: Transformer.() -> Unit = {}) = createTransformer(StreamSource(inputStream), configurer)

fun createTransformer(node: Node, configurer: Transformer.() -> Unit = {}) = createTransformer(DOMSource(node), configurer)

/**
 * The stylesheet is read completely while the transformer is built, so use closes the stream right
 * afterwards. A name without a leading "/" is resolved against the package of clazz.
 */
fun createTransformer(clazz: Class<*>, resourceName: String, configurer: Transformer.() -> Unit = {}) = clazz.getResourceAsStream(resourceName)?.use { createTransformer(it, configurer) }
    ?: throw IllegalStateException("Resource can't be found: $resourceName for $clazz")

/**
 * ClassLoader resource names are always taken from the classpath root and are written without a
 * leading "/".
 */
fun createTransformer(classLoader: ClassLoader, resourceName: String, configurer: Transformer.() -> Unit = {}) = classLoader.getResourceAsStream(resourceName)?.use { createTransformer(it, configurer) }
    ?: throw IllegalStateException("Resource can't be found: $resourceName")

/**
 * The leading "/" makes the stylesheet resolve from the classpath root rather than from the
 * package of ResourcesLoader.
 */
fun createStripSpaceTransformer(configurer: Transformer.() -> Unit = {}) = createTransformer(ResourcesLoader::class.java, "/strip-spaces.xslt", configurer)


/**
 * Each call creates a fresh XPath object. The evaluateAs helpers below run the compiled
 * expression.
 */
fun compileXPath(expression: String): XPathExpression = xpathFactory.newXPath().compile(expression)


/**
 * A node without a parent has a null parentNode, and this call then throws NullPointerException.
 * The node is returned so it can be appended somewhere else.
 */
fun Node.remove(): Node = apply {
    parentNode.removeChild(this)
}

/**
 * Apart from optional indentation, output follows the identity transformer's default output
 * properties.
 */
fun Node.asString(doIndent: Boolean = false): String = StringWriter().use { writer ->
    createTransformer().also {
        if (doIndent) it.withIndention()
    }.transform(DOMSource(this), StreamResult(writer))
    writer.toString()
}

/**
 * Only direct children are checked, in document order, and text and comment nodes are passed to
 * the predicate as well.
 */
fun Node.getChildNodes(predicate: (node: Node) -> Boolean): List<Node> {
    val result = mutableListOf<Node>()
    val nodeList = this.childNodes
    if (nodeList.isNotEmpty) {
        for (i in 0 until nodeList.length) {
            val node = nodeList.item(i)
            if (predicate(node)) {
                result.add(node)
            }
        }
    }
    return result
}

/**
 * Only the local name is compared, so the namespace and prefix of a child element are not checked.
 * An element made by createElement has no local name, and its node name is compared instead.
 */
fun Node.getChildElements(tagName: String) = getChildNodes { node ->
    node is Element && (node.localName ?: node.nodeName) == tagName
}.map { it as Element }

/**
 * A Document has no ownerDocument, so a document receiver creates the element itself. Values are
 * converted with toString, so mapOf("version" to 2) writes version="2". The element has no
 * namespace, which getChildElements handles by comparing nodeName.
 */
fun Node.appendElement(tagName: String, attrs: Map<String, Any> = emptyMap()): Element {
    val ownerDocument = if (this is Document) this else this.ownerDocument
    val newElement = ownerDocument.createElement(tagName)
    attrs.forEach { name, value ->
        newElement.setAttribute(name, value.toString())
    }
    appendChild(newElement)
    return newElement
}

/**
 * This uses the same document lookup as appendElement, so it also works when the receiver is a
 * Document.
 */
fun Node.appendTextNode(data: String): Text {
    val ownerDocument = if (this is Document) this else this.ownerDocument
    return ownerDocument.createTextNode(data)
        .apply { this@appendTextNode.appendChild(this) }
}

/**
 * Values are compared through toString, so 2 and "2" match the same attribute. With an empty map,
 * all() is true and the first child with the tag name is returned.
 */
fun Node.findElement(tagName: String, attrs: Map<String, Any> = emptyMap()): Element? = getChildElements(tagName).firstOrNull { element ->
    attrs.all { (name, value) -> element.getAttribute(name) == value.toString() }
}

/**
 * The lookup attributes are also set on a new element, so a second call with the same arguments
 * finds it. onCreate runs only for a newly appended element.
 */
fun Node.findOrAppendElement(tagName: String, attrs: Map<String, Any> = emptyMap(), onCreate: (Element) -> Unit = {}): Element = findElement(tagName, attrs) ?: appendElement(tagName, attrs).apply(onCreate)

/**
 * `parent += child` appends the child. Under DOM rules, a node that already has a parent is moved
 * rather than copied.
 */
operator fun Node.plusAssign(node: Node) {
    appendChild(node)
}

/**
 * `parent += "text"` appends the string as a new text node.
 */
operator fun Node.plusAssign(text: String) {
    appendTextNode(text)
}


val NodeList.isEmpty: Boolean get() = length == 0
val NodeList.isNotEmpty: Boolean get() = length != 0

/**
 * Because the function is inline, action can return from the enclosing function.
 */
inline fun NodeList.forEach(action: (node: Node) -> Unit) {
    if (isNotEmpty) {
        for (i in 0 until length) {
            action(this.item(i))
        }
    }
}

inline fun NodeList.firstOrNull(predicate: (node: Node) -> Boolean): Node? {
    if (isNotEmpty) {
        for (i in 0 until length) {
            val node = this.item(i)
            if (predicate(node)) {
                return node
            }
        }
    }
    return null
}

inline fun NodeList.any(predicate: (node: Node) -> Boolean): Boolean {
    if (isNotEmpty) {
        for (i in 0 until length) {
            val node = this.item(i)
            if (predicate(node)) {
                return true
            }
        }
    }
    return false
}

/**
 * An empty list gives true here, while any() on an empty list gives false.
 */
inline fun NodeList.all(predicate: (node: Node) -> Boolean): Boolean {
    if (isNotEmpty) {
        for (i in 0 until length) {
            val node = this.item(i)
            if (!predicate(node)) {
                return false
            }
        }
    }
    return true
}

/**
 * The result is a separate list, so later DOM changes do not alter it, even when the NodeList is
 * live.
 */
fun NodeList.toList(): List<Node> {
    val result = mutableListOf<Node>()
    forEach { result.add(it) }
    return result
}


fun XPathExpression.evaluateAsBoolean(item: Any): Boolean = evaluate(item, XPathConstants.BOOLEAN) as Boolean

/**
 * as? returns null instead of throwing when the result is not a String.
 */
fun XPathExpression.evaluateAsString(item: Any): String? = evaluate(item, XPathConstants.STRING) as? String

fun XPathExpression.evaluateAsNodeList(item: Any): NodeList = evaluate(item, XPathConstants.NODESET) as NodeList


/**
 * setOutputProperty throws IllegalArgumentException for a property the transformer does not
 * recognize. The error is dropped and the property stays unset.
 */
fun Transformer.tryToSetOutputProperty(name: String, value: String?) {
    try {
        setOutputProperty(name, value)
    } catch (ignored: IllegalArgumentException) {
    }
}

const val DEFAULT_INDENT_SIZE = 4

/**
 * An indentSize of 0 or less sets INDENT to "no" and sets no amount. withIndention(2) sets INDENT
 * to "yes" and tries both vendor keys with "2", and whichever key the running transformer knows
 * takes effect.
 */
fun <T : Transformer> T.withIndention(indentSize: Int = DEFAULT_INDENT_SIZE): T = apply {
    setOutputProperty(OutputKeys.INDENT, if (indentSize >= 1) "yes" else "no")

    if (indentSize >= 1) {
        listOf(
            "{http://xml.apache.org/xslt}indent-amount",
            "{http://saxon.sf.net/}indent-spaces"
        ).forEach { key ->
            tryToSetOutputProperty(key, indentSize.toString())
        }
    }
}


fun Transformer.transformToString(reader: Reader): String = transformToString(StreamSource(reader))

fun Transformer.transformToString(inputStream: InputStream): String = transformToString(StreamSource(inputStream))

fun Transformer.transformToString(node: Node): String = transformToString(DOMSource(node))

/**
 * After transform returns, the writer holds the complete output. Closing a StringWriter has no
 * effect.
 */
fun Transformer.transformToString(source: Source): String = StringWriter().use { writer ->
    transform(source, StreamResult(writer))
    writer.toString()
}


fun Transformer.transformToDocument(reader: Reader): Document = transformToDocument(StreamSource(reader))

fun Transformer.transformToDocument(inputStream: InputStream): Document = transformToDocument(StreamSource(inputStream))

fun Transformer.transformToDocument(node: Node): Document = transformToDocument(DOMSource(node))

/**
 * The result fills a new empty document made by the shared builder.
 */
fun Transformer.transformToDocument(source: Source): Document = newDocument().also { result ->
    transform(source, DOMResult(result))
}


fun Transformer.transform(reader: Reader, writer: Writer) = transform(StreamSource(reader), writer)

fun Transformer.transform(inputStream: InputStream, writer: Writer) = transform(StreamSource(inputStream), writer)

fun Transformer.transform(node: Node, writer: Writer) = transform(DOMSource(node), writer)

/**
 * Neither this overload nor the OutputStream overloads close the target, so the caller still owns
 * the writer or stream.
 */
fun Transformer.transform(source: Source, writer: Writer) = transform(source, StreamResult(writer))


fun Transformer.transform(reader: Reader, outputStream: OutputStream) = transform(StreamSource(reader), outputStream)

fun Transformer.transform(inputStream: InputStream, outputStream: OutputStream) = transform(StreamSource(inputStream), outputStream)

fun Transformer.transform(node: Node, outputStream: OutputStream) = transform(DOMSource(node), outputStream)

fun Transformer.transform(source: Source, outputStream: OutputStream) = transform(source, StreamResult(outputStream))
