package lime.taxi.key.lib.ngui.utils

/**
 * How large the car markers are drawn: AutoZoomDefault for the nearest cars, AutoZoomBig for the
 * one car of an order (MapSourceManager sizes the marker layer by it).
 */
abstract class AutoZoomState
