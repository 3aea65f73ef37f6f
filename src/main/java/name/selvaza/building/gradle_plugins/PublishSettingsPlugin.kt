/*
 * Once the java plugin is present, this plugin registers the publishSettings extension and puts
 * the main jar and a sources jar into the archives configuration. After the build script is
 * evaluated, it also adds an empty javadoc jar when no artifact has that classifier. It then
 * applies the Java and signing settings plugins and, if maven-publish is present, runs
 * setupMavenPublish. That method wires the install tasks and hooks every MavenPublication's POM to
 * setupPomRequiredFields and setupPomDependencies. It also adds a default deploy repository and
 * fills its own publication from the project's components and archive artifacts.
 */
package name.selvaza.building.gradle_plugins

import mu.KLogging
import name.selvaza.building.gradle_plugins.dsl.default
import name.selvaza.building.gradle_plugins.dsl.java
import name.selvaza.building.gradle_plugins.utils.ProjectPlugin
import name.selvaza.building.gradle_plugins.utils.afterEvaluateOrdered
import name.selvaza.building.gradle_plugins.utils.appendElement
import name.selvaza.building.gradle_plugins.utils.applyPlugin
import name.selvaza.building.gradle_plugins.utils.compileXPath
import name.selvaza.building.gradle_plugins.utils.configure
import name.selvaza.building.gradle_plugins.utils.evaluateAsNodeList
import name.selvaza.building.gradle_plugins.utils.evaluateAsString
import name.selvaza.building.gradle_plugins.utils.findOrAppendElement
import name.selvaza.building.gradle_plugins.utils.get
import name.selvaza.building.gradle_plugins.utils.getEnvOrNull
import name.selvaza.building.gradle_plugins.utils.isNotEmpty
import name.selvaza.building.gradle_plugins.utils.plusAssign
import name.selvaza.building.gradle_plugins.utils.remove
import name.selvaza.building.gradle_plugins.utils.toList
import name.selvaza.building.gradle_plugins.utils.withPlugin
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.Dependency
import org.gradle.api.plugins.JavaPlugin
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.api.tasks.SourceSet
import org.gradle.api.tasks.bundling.Jar
import org.gradle.internal.component.external.model.ModuleComponentArtifactIdentifier
import org.gradle.language.base.plugins.LifecycleBasePlugin
import org.gradle.plugins.signing.Signature
import org.w3c.dom.Element

class PublishSettingsPlugin : ProjectPlugin() {

    /**
     * Names shared by the plugin's tasks, publication and extension, plus the two deploy
     * repository addresses used when the build declares no repository of its own.
     */
    companion object : KLogging() {
        const val BUILD_INSTALL_TASK_NAME = "buildInstall"

        const val MAVEN_PUBLICATION_NAME = "mavenArchivesAuto"

        const val PUBLISH_SETTINGS_EXTENSION_NAME = "publishSettings"

        const val MAVEN_CENTRAL_RELEASES_DEPLOY_REPOSITORY_URL = "https://oss.sonatype.org/service/local/staging/deploy/maven2/"

        const val MAVEN_CENTRAL_SNAPSHOTS_DEPLOY_REPOSITORY_URL = "https://oss.sonatype.org/content/repositories/snapshots/"
    }


    override fun apply(project: Project) {
        project.withPlugin("java") {
            // Created before any POM hook runs, because setupPomRequiredFields looks the extension
            // up by type and reads the build script's values from it.
            project.extensions.create(PUBLISH_SETTINGS_EXTENSION_NAME, PublishSettingsExtension::class.java)

            //////////////////////////////////////////
            //// Create sources&javadocs JAR tasks ///
            //////////////////////////////////////////

            val jar = project.tasks[JavaPlugin.JAR_TASK_NAME]
                .apply {
                    // The regular jar task's output joins the archives configuration, which is the
                    // pool that the javadoc check and the publication's artifact loop read from.
                    project.artifacts.add(Dependency.ARCHIVES_CONFIGURATION, this)
                }


            val sourcesJar = project.tasks.create("sourcesJar", Jar::class.java) { task ->
                task.classifier = "sources"
                // Packs every source file of the main source set, not just the Kotlin or Java
                // sources, under the "sources" classifier.
                task.from(project.java.sourceSets[SourceSet.MAIN_SOURCE_SET_NAME].allSource)
            }
                .also { task ->
                    project.artifacts.add(Dependency.ARCHIVES_CONFIGURATION, task)
                }


            project.afterEvaluateOrdered {
                val allArtifacts = project.configurations[Dependency.ARCHIVES_CONFIGURATION].allArtifacts.toList()
                // Runs after evaluation so a javadoc jar added by the build script is seen. For
                // example, archives holding only the plain jar and a "sources" jar get an empty
                // "javadoc" jar, while a javadoc jar registered by the script prevents this.
                if (allArtifacts.all { "javadoc" != it.classifier }) {
                    project.tasks.create("emptyJavadocJar", Jar::class.java) { task ->
                        task.classifier = "javadoc"
                    }
                        .also { task ->
                            project.artifacts.add(Dependency.ARCHIVES_CONFIGURATION, task)
                        }
                }
            }

            // Applied after the archives are set up, so the signing settings can see the jars
            // registered above.
            project.applyPlugin(JavaSettingsPlugin::class.java)
            project.applyPlugin(SigningSettingsPlugin::class.java)

            ////////////////////////////
            //// Java Maven publish ///
            ////////////////////////////

            project.withPlugin("maven-publish") {
                // Publishing is only configured when maven-publish is applied as well; without it
                // the jars and the extension still exist.
                setupMavenPublish(project)
            }
        }
    }

    internal fun setupMavenPublish(project: Project) {
        // Makes a local install also run the full build, tests included, before publishing to the
        // local repository.
        project.tasks["publishToMavenLocal"].dependsOn(
            project.tasks[LifecycleBasePlugin.BUILD_TASK_NAME]
        )

        // buildInstall is the single grouped task that depends on both build and the local
        // publish.
        project.tasks.create(BUILD_INSTALL_TASK_NAME) { task ->
            task.group = LifecycleBasePlugin.BUILD_GROUP
            task.dependsOn(project.tasks[LifecycleBasePlugin.BUILD_TASK_NAME])
            task.dependsOn(project.tasks["publishToMavenLocal"])
        }

        val publishing = project[PublishingExtension::class.java]

        // Both hooks are attached to MavenPublication entries of the publications container. The
        // required fields are written by the first hook and the resolved dependency versions by
        // the second.
        publishing.publications.configure(MavenPublication::class.java) { publication ->
            publication.pom.withXml { xml ->
                setupPomRequiredFields(project, xml.asElement())
            }

            publication.pom.withXml { xml ->
                setupPomDependencies(project, xml.asElement())
            }
        }

        project.afterEvaluateOrdered {
            // The default repository is added only if the build script declared none, so any
            // repository it declares wins.
            if (publishing.repositories.isEmpty()) {
                publishing.repositories.maven { repository ->
                    repository.setUrl(if (project.version.toString().contains("snapshot", true)) {
                        MAVEN_CENTRAL_SNAPSHOTS_DEPLOY_REPOSITORY_URL
                    } else {
                        MAVEN_CENTRAL_RELEASES_DEPLOY_REPOSITORY_URL
                    })

                    // Credentials come from the OSS_USER and OSS_PASSWORD environment variables,
                    // read through getEnvOrNull when the repository is configured.
                    repository.credentials { credentials ->
                        credentials.username = getEnvOrNull("OSS_USER")
                        credentials.password = getEnvOrNull("OSS_PASSWORD")
                    }
                }
            }
        }

        publishing.publications.create(MAVEN_PUBLICATION_NAME, MavenPublication::class.java)
            .apply {
                project.afterEvaluateOrdered {
                    // Gradle 4 copies a component's dependencies and the project's coordinates when
                    // they are handed over, so that waits until the build script has set them.
                    groupId = project.group.toString()
                    version = project.version.toString()
                    // all runs the block for each component already present and for any added
                    // later, and each one is handed to the publication through from.
                    project.components.all { component ->
                        from(component)
                    }

                    val buildArtifacts = project.configurations[Dependency.ARCHIVES_CONFIGURATION]
                        .allArtifacts

                    // The jar that from(component) already contributed is skipped because it
                    // matches on extension and classifier. The sources, javadoc and signature
                    // artifacts, which differ in classifier or extension, are added.
                    buildArtifacts.all { buildArtifact ->
                        // A signature's type is the signed file's extension plus ".asc", so it is
                        // published as that extension and named after the file it signs.
                        val extension = if (buildArtifact is Signature) buildArtifact.type else buildArtifact.extension
                        val publicationAlreadyContainsArtifact = artifacts
                            .any { publicationArtifact ->
                                publicationArtifact.extension.default() == extension.default()
                                    && publicationArtifact.classifier.default() == buildArtifact.classifier.default()
                            }
                        if (!publicationAlreadyContainsArtifact) {
                            artifact(buildArtifact) { it.extension = extension }
                        }
                    }
                }
            }
    }

    internal fun setupPomRequiredFields(project: Project, root: Element) {
        // Each POM section below is taken from the extension, with an empty string where a value
        // is unset.
        val publishSettings = project[PublishSettingsExtension::class.java]

        // The POM name falls back from the extension's displayName to the project's display name
        // and then to the project name.
        root.findOrAppendElement("name") { element ->
            element += publishSettings.displayName
                ?: project.displayName
                ?: project.name
        }

        root.findOrAppendElement("description") { element ->
            element += publishSettings.description ?: ""
        }

        root.findOrAppendElement("url") { element ->
            element += publishSettings.url ?: ""
        }

        root.findOrAppendElement("scm") { scmElement ->
            scmElement.appendElement("url") += publishSettings.scmUrl ?: ""
        }

        root.findOrAppendElement("licenses") { licensesElement ->
            val licenses = sequenceOf(publishSettings.licenses)
                .flatMap { it.asSequence() }
                .toMutableList()

            // When the build script lists no license, the POM gets a single Unlicense entry.
            if (licenses.isEmpty()) {
                licenses += PublishSettingsExtension.LicenseInfo("Unlicense", "http://unlicense.org/")
            }

            // The license name, url and distribution are written for each license in the order the
            // extension lists them.
            licenses.forEach { licenseInfo ->
                licensesElement.appendElement("license")
                    .apply {
                        appendElement("name") += licenseInfo.name
                        appendElement("url") += licenseInfo.url
                        appendElement("distribution") += licenseInfo.distribution
                    }
            }
        }

        root.findOrAppendElement("developers") { developersElement ->
            publishSettings.developers.forEach { developerInfo ->
                developersElement.appendElement("developer")
                    .apply {
                        appendElement("id") += developerInfo.id
                        appendElement("name") += developerInfo.name
                        appendElement("email") += developerInfo.email
                    }
            }
        }
    }

    internal fun setupPomDependencies(project: Project, root: Element) {
        // Selects only the dependencies whose version element is missing or has no text.
        // Dependencies with an explicit version are left as written.
        val dependencyNodes = compileXPath("//dependencies/dependency[not(version) or not(version/text())]")
            .evaluateAsNodeList(root)
        if (dependencyNodes.isNotEmpty) {
            // One resolvable copy per configuration, resolved once however many dependencies it serves.
            val resolvableCopies = mutableMapOf<Configuration, Configuration>()
            (0..dependencyNodes.length - 1).forEach { index ->
                val dependencyElement = dependencyNodes.item(index) as Element
                val groupId = compileXPath("./groupId/text()").evaluateAsString(dependencyElement)
                val artifactId = compileXPath("./artifactId/text()").evaluateAsString(dependencyElement)

                val scope = compileXPath("./scope/text()").evaluateAsString(dependencyElement)
                // import and system dependencies are skipped. provided maps to main compileOnly,
                // test to the test api configuration and runtime to main runtimeClasspath. Any
                // other scope, including none, maps to main api.
                val configuration = when (scope) {
                    "import", "system" -> {
                        return@forEach
                    }
                    "provided" ->
                        project.configurations[project.java.sourceSets[
                            SourceSet.MAIN_SOURCE_SET_NAME
                        ].compileOnlyConfigurationName]
                    "test" ->
                        project.configurations[project.java.sourceSets[
                            SourceSet.TEST_SOURCE_SET_NAME
                        ].apiConfigurationName]
                    "runtime" ->
                        project.configurations[project.java.sourceSets[
                            SourceSet.MAIN_SOURCE_SET_NAME
                        ].runtimeClasspathConfigurationName]
                    else ->
                        project.configurations[project.java.sourceSets[
                            SourceSet.MAIN_SOURCE_SET_NAME
                        ].apiConfigurationName]
                }

                // Resolves a copy of the configuration chosen from the scope, so the written version is
                // the one Gradle actually picked, after conflict resolution, not the declared one. The
                // copy can be resolved even where the configuration itself can't, as java-library's api.
                val resolvableCopy = resolvableCopies.getOrPut(configuration) { configuration.copyRecursive().apply { isCanBeResolved = true } }
                // Only artifacts from external modules carry group and module coordinates. Project
                // and file artifacts are skipped by the cast.
                for (resolvedArtifact in resolvableCopy.incoming.artifacts) {
                    val artifactComponentId = resolvedArtifact.id as? ModuleComponentArtifactIdentifier
                        ?: continue
                    val componentId = artifactComponentId.componentIdentifier
                    // The POM entry is matched on group and artifact id alone. The first resolved
                    // artifact of that module decides the version, and the break stops the search
                    // there.
                    if (componentId.group == groupId && componentId.module == artifactId) {
                        // getElementsByTagName returns a live list, so it is copied before its
                        // nodes are removed.
                        dependencyElement.getElementsByTagName("version").toList().forEach { it.remove() }

                        // For example, g:a written with an empty version and resolved to 1.2.3
                        // ends up with a single version element whose text is 1.2.3.
                        dependencyElement.appendChild(
                            root.ownerDocument.createElement("version")
                                .apply {
                                    appendChild(root.ownerDocument.createTextNode(componentId.version))
                                }
                        )
                        break
                    }
                }
            }
        }

    }

}
