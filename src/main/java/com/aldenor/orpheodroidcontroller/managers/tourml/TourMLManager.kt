/*
 * Parses a TourML document with the platform DOM parser into the model classes and keeps the
 * result as process-wide state that screens read and write. load builds Stop, Asset and Tour
 * objects from namespaced child elements through the private children, attribute, title and
 * properties helpers, then replaces currentApplication and clears currentTour. A presenter later
 * sets currentTour, and stops are looked up in it by id. The property getters read the map of any
 * PropertyElement and fall back to a default.
 */
package com.aldenor.orpheodroidcontroller.managers.tourml

import com.aldenor.orpheodroidmodel.tourml.Asset
import com.aldenor.orpheodroidmodel.tourml.AssetRef
import com.aldenor.orpheodroidmodel.tourml.PropertyElement
import com.aldenor.orpheodroidmodel.tourml.Source
import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidmodel.tourml.Tour
import com.aldenor.orpheodroidmodel.tourml.extended.Application
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef

import org.w3c.dom.Element

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Holds the tours read from the TourML file, the tour a visitor started and the stop on screen.
 */
object TourMLManager {

    /**
     * Replaced by load and null until a file has been read; getProperty then yields the default
     * for it.
     */
    var currentApplication: Application? = null
    /**
     * load clears this so that a tour from the previous document is not kept after a reload.
     */
    var currentTour: Tour? = null
    private var currentStop: Stop? = null

    fun getInstance() = this

    /**
     * Reads a TourML file (a TourSet) into [currentApplication].
     */
    fun load(file: File) {
        val factory = DocumentBuilderFactory.newInstance()
        // Namespace awareness is needed because children and attribute match on namespaceURI and
        // localName, which DOM leaves null without it, so no element would match.
        factory.isNamespaceAware = true
        val root = factory.newDocumentBuilder().parse(file).documentElement
        // Only direct Tour children of the root in the TourML namespace count; a Tour nested
        // deeper or in another namespace is skipped.
        val tours = children(root, "Tour").map { tour ->
            val stops = children(tour, "Stop").map { stop ->
                val assetRefs = children(stop, "AssetRef").map { AssetRef(attribute(it, "id"), attribute(it, "usage")) }
                // getAttributeNS gives an empty string for a missing attribute, so an absent view
                // reaches StopFactory as "" and picks the default fragment.
                Stop(attribute(stop, "id"), title(stop), attribute(stop, "view"), assetRefs, properties(stop))
            }
            val assets = children(tour, "Asset").map { asset ->
                Asset(attribute(asset, "id"), children(asset, "Source").map { Source(attribute(it, "uri")) })
            }
            // xml:lang belongs to the XML namespace and not the TourML one, hence XML_NS here.
            Tour(attribute(tour, "id"), tour.getAttributeNS(XML_NS, "lang"), title(tour), stops, assets, properties(tour))
        }
        // The root's own PropertySet becomes the application properties that ThemeManager reads.
        currentApplication = Application(tours.map { TourRef(it) }, properties(root))
        currentTour = null
    }

    fun getStopById(tour: Tour?, id: String): Stop? = tour?.stops?.firstOrNull { it.id == id }

    fun getCurrentStop() = currentStop

    fun setCurrentStop(stop: Stop?) {
        currentStop = stop
    }

    fun getProperty(element: PropertyElement?, name: String, defaultValue: String? = null): String? =
            element?.properties?.get(name) ?: defaultValue

    /**
     * For example, a property " 12 " gives 12, while "abc" or a missing property gives null.
     */
    fun getIntProperty(element: PropertyElement?, name: String): Int? = getProperty(element, name)?.trim()?.toIntOrNull()

    /**
     * Looks at direct child nodes only, and filterIsInstance drops text and comment nodes.
     */
    private fun children(element: Element, name: String): List<Element> =
            (0 until element.childNodes.length).map { element.childNodes.item(it) }
                    .filterIsInstance<Element>().filter { it.namespaceURI == NS && it.localName == name }

    private fun attribute(element: Element, name: String) = element.getAttributeNS(NS, name)

    /**
     * Returns the first Title child, trimmed, or null when there is none.
     */
    private fun title(element: Element) = children(element, "Title").firstOrNull()?.textContent?.trim()

    /**
     * Merges every Property of every PropertySet child into one map; when a name repeats,
     * associate keeps the last value.
     */
    private fun properties(element: Element): Map<String, String> =
            children(element, "PropertySet").flatMap { children(it, "Property") }
                    .associate { attribute(it, "name") to it.textContent.trim() }

    private const val NS = "http://tapintomuseums.org/TourML"
    private const val XML_NS = "http://www.w3.org/XML/1998/namespace"
}
