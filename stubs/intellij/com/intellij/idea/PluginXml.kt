// Stand-in for the IntelliJ Platform: reads the plug-in's META-INF/plugin.xml and builds its extensions.
package com.intellij.idea

import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object PluginXml {
    class Extension(val ep: String, val attributes: Map<String, String>) {
        private val built by lazy {
            val name = listOf("implementation", "implementationClass", "factoryClass", "class", "instance")
                .firstNotNullOf { attributes[it] }
            val type = Class.forName(name)
            val field = type.declaredFields.firstOrNull { it.name == (attributes["fieldName"] ?: "INSTANCE") }
            field?.get(null) ?: type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        }

        @Suppress("UNCHECKED_CAST")
        fun <T> instance(): T = built as T
    }

    /** Every extension of every plugin.xml on the classpath; listeners are extensions of `applicationListeners`. */
    val all: List<Extension> by lazy {
        // Only extensions and applicationListeners sections are read, so sections that IntelliJ
        // also handles, such as actions, are skipped.
        PluginXml::class.java.classLoader.getResources("META-INF/plugin.xml").toList().flatMap { url ->
            val root = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
            root.elements().flatMap { section ->
                when (section.tagName) {
                    "extensions" -> section.elements().map { Extension("${section.getAttribute("defaultExtensionNs")}.${it.tagName}", it.attributeMap()) }
                    "applicationListeners" -> section.elements().map { Extension("applicationListeners", it.attributeMap()) }
                    else -> emptyList()
                }
            }
        }
    }

    fun extensions(ep: String) = all.filter { it.ep == ep }

    fun <T> instances(ep: String): List<T> = extensions(ep).map { it.instance() }

    /** The extensions of [ep] registered for [language]. */
    fun <T> forLanguage(ep: String, language: String): List<T> =
        extensions(ep).filter { it.attributes["language"] == language }.map { it.instance() }

    private fun Element.elements(): List<Element> =
        (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()

    private fun Element.attributeMap(): Map<String, String> =
        (0 until attributes.length).associate { attributes.item(it).nodeName to attributes.item(it).nodeValue }
}
