package com.aldenor.orpheodroidmodel.tourml.extended

import com.aldenor.orpheodroidmodel.tourml.PropertyElement
import com.aldenor.orpheodroidmodel.tourml.Tour

/**
 * The tour set: the theme's properties and a reference to each tour.
 */
class Application(val tourRefList: List<TourRef>, properties: Map<String, String>) : PropertyElement(properties)

/**
 * A reference to a tour, with the tour's id, language and properties (e.g. tour_qrcode).
 */
class TourRef(val tour: Tour) : PropertyElement(tour.properties) {
    val id: String get() = tour.id
    val lang: String? get() = tour.lang
}
