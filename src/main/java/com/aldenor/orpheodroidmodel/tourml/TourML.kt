package com.aldenor.orpheodroidmodel.tourml

/**
 * An element of a TourML document that holds a PropertySet: name/value pairs.
 */
open class PropertyElement(val properties: Map<String, String>)

class Source(val uri: String)

class Asset(val id: String, val sourceList: List<Source>)

class AssetRef(val id: String, val usage: String?)

/**
 * A stop of a tour; [view] is its type (TourML's view attribute).
 */
class Stop(val id: String, val title: String?, val view: String?, val assetRefList: List<AssetRef>,
           properties: Map<String, String>) : PropertyElement(properties)

/**
 * A tour: its stops in document order and the assets they refer to.
 */
class Tour(val id: String, val lang: String?, val title: String?, val stops: List<Stop>, val assets: List<Asset>,
           properties: Map<String, String>) : PropertyElement(properties)
