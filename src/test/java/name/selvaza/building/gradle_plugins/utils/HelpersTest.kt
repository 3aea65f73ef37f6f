/*
 * Tests the helper functions shared by the plugins, each called directly on a ProjectBuilder
 * project. IDEA files under the project's .idea folder are written by hand, rewritten through the
 * helpers and compared as text afterwards. Ordered actions and plugin or configuration callbacks
 * record their names in one list, and the whole sequence is checked once evaluation and the task
 * actions have run. Resolution is checked on a local file repository, and report filtering on a
 * folder of empty class files.
 */
package name.selvaza.building.gradle_plugins.utils

import org.gradle.api.artifacts.Configuration
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.plugins.ide.idea.model.IdeaModel
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.testing.jacoco.tasks.JacocoReport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HelpersTest {

    @Test
    fun `IDEA configs are rewritten through the caller's action and components added once`() {
        val project = ProjectBuilder.builder().withName("demo").build()
        project.pluginManager.apply("idea")
        val idea = project.extensions.getByType(IdeaModel::class.java)
        val ideaDir = project.rootDir.resolve(".idea").apply { mkdirs() }
        val encodings = ideaDir.resolve("encodings.xml")
        // Odd blank lines and indentation show the reformatting: the expected text has two-space
        // indents and ends with a newline.
        encodings.writeText("<project version=\"4\">\n\n        <component name=\"Encoding\">\n\n            <file url=\"PROJECT\"/>\n  </component>\n</project>")
        // workspace.xml has no version attribute, so the action below returns null for it.
        val workspace = ideaDir.resolve("workspace.xml").apply { writeText("<project>\n\n<component name=\"A\"/></project>") }

        // takeIf returns the document only when the root has version="4". The assertions show that
        // a returned document is written back reformatted and that null leaves the file byte for
        // byte as it was.
        idea.processConfigs { document -> document.takeIf { it.documentElement.getAttribute("version") == "4" } }

        assertTrue(encodings.readText(), encodings.readText().endsWith("<project version=\"4\">\n  <component name=\"Encoding\">\n    <file url=\"PROJECT\"/>\n  </component>\n</project>\n"))
        assertEquals("<project>\n\n<component name=\"A\"/></project>", workspace.readText())

        // Two calls must still leave one Extra component in misc.xml.
        repeat(2) { idea.writeComponentIfNotExists("Extra", IdeaConfigType.IWS, "misc.xml") }
        assertEquals(1, parseDocument(ideaDir.resolve("misc.xml")).getElementsByTagName("component").length)
        // Component A exists only in workspace.xml, yet misc.xml still holds one component, so a
        // component already present in another file also prevents the write.
        idea.writeComponentIfNotExists("A", IdeaConfigType.IWS, "misc.xml")
        assertEquals(1, parseDocument(ideaDir.resolve("misc.xml")).getElementsByTagName("component").length)

        val list = ideaDir.resolve("list.xml").apply { writeText("<component><list><item itemvalue=\"a\"/></list></component>") }
        val component = parseDocument(list).documentElement
        // The result is true when at least one value is new: a,b adds only b, then b,c adds only
        // c, and a,c adds nothing and returns false.
        assertTrue(component.addIdeaListStringValuesIfNotContains(listOf("a", "b")))
        assertTrue(component.addIdeaListStringValuesIfNotContains(listOf("b", "c")))
        assertFalse(component.addIdeaListStringValuesIfNotContains(listOf("a", "c")))
        // Added items get class java.lang.String and an index by position, the pre-existing item
        // gains only its index, and the list gets size 3.
        assertEquals("<component><list size=\"3\"><item index=\"0\" itemvalue=\"a\"/>" +
            "<item class=\"java.lang.String\" index=\"1\" itemvalue=\"b\"/><item class=\"java.lang.String\" index=\"2\" itemvalue=\"c\"/></list></component>",
            component.asString().substringAfter("?>"))
    }

    @Test
    fun `ordered actions run by order and plugin callbacks run once`() {
        val project = ProjectBuilder.builder().build()
        // The colon in the group checks project.id below, which must turn org:x into org.x.
        project.group = "org:x"
        val calls = mutableListOf<String>()
        // Actions are registered in reverse, and the expected list shows that they run by
        // ascending order number.
        project.afterEvaluateOrdered(2) { calls += "evaluated2" }
        project.afterEvaluateOrdered(1) { calls += "evaluated1" }
        val task = project.tasks.create("work")
        task.doLastOrdered(2) { calls += "last2" }
        task.doLastOrdered(1) { calls += "last1" }
        task.doFirstOrdered(2) { calls += "first2" }
        task.doFirstOrdered(1) { calls += "first1" }
        project.withPlugins("java", "idea") { calls += "withPlugins" }
        project.withOneOfPlugin("java", "idea") { calls += "withOneOfPlugin" }
        // Registered before late exists; it must fire once late is created and never for other.
        project.configurations.configure("late") { calls += "configure ${it.name}" }

        project.pluginManager.apply("java")
        project.pluginManager.apply("idea")
        project.configurations.create("late")
        project.configurations.create("other")
        (project as ProjectInternal).evaluate()
        // Runs the task's actions in list order, as task execution would.
        task.actions.forEach { it.execute(task) }

        // withOneOfPlugin fires when java is applied and withPlugins only once idea is there too,
        // each once. The after-evaluate actions then run during evaluate, and the task actions run
        // last.
        assertEquals(listOf("withOneOfPlugin", "withPlugins", "configure late", "evaluated1", "evaluated2", "first1", "first2", "last1", "last2"), calls)
        assertEquals("org.x.${project.name}", project.id)
    }

    @Test
    fun `resolveCopyOf resolves copies and leaves the configurations unresolved`() {
        val project = ProjectBuilder.builder().build()
        val repo = project.rootDir.resolve("repo")
        for (name in listOf("a", "b")) {
            repo.resolve("org/x/$name/1.0").apply { mkdirs() }.resolve("$name-1.0.pom").writeText(
                "<project><modelVersion>4.0.0</modelVersion><groupId>org.x</groupId><artifactId>$name</artifactId><version>1.0</version></project>"
            )
        }
        project.repositories.maven { it.setUrl(repo) }
        val parent = project.configurations.create("parent")
        // child extends parent, so a copy of child must resolve both a and b.
        val child = project.configurations.create("child").extendsFrom(parent)
        project.dependencies.add("parent", "org.x:a:1.0")
        project.dependencies.add("child", "org.x:b:1.0")

        val resolved = project.configurations.resolveCopyOf(child)

        assertEquals(setOf("org.x:a:1.0", "org.x:b:1.0"), resolved.map { it.selected.id.displayName }.toSet())
        // The originals stay UNRESOLVED, so dependencies can still be added to them afterwards.
        assertEquals(Configuration.State.UNRESOLVED, child.state)
        assertEquals(Configuration.State.UNRESOLVED, parent.state)
        // With no configurations given, the result is empty.
        assertTrue(project.configurations.resolveCopyOf().isEmpty())
    }

    @Test
    fun `JaCoCo report filters drop the matching classes`() {
        val project = ProjectBuilder.builder().build()
        project.pluginManager.apply("java")
        project.pluginManager.apply("jacoco")
        val classes = project.rootDir.resolve("classes").apply { mkdirs() }
        // Empty files suffice, because the filter matches on file names.
        listOf("A.class", "B.class").forEach { classes.resolve(it).writeText("") }
        val report = project.tasks.getByName("jacocoTestReport") as JacocoReport
        report.classDirectories = project.files(classes)
        report.additionalClassDirs = project.files(classes)

        // One exclude pattern must trim both classDirectories and additionalClassDirs.
        report.filterAllClassDirectories { exclude("**/B.class") }

        assertEquals(listOf("A.class"), report.classDirectories.files.map { it.name })
        assertEquals(listOf("A.class"), report.additionalClassDirs.files.map { it.name })
    }

}
