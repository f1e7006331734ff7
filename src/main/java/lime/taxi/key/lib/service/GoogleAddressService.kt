/*
 * Queries the Google geocoding and Places web services with blocking OkHttp calls and converts the
 * JSON replies into the app's address objects. suggestPlaces returns autocomplete entries biased
 * to the centre of the current district, getPlaceDetails resolves a place id into a GeoAddress,
 * and reverseGeocode turns a coordinate into candidate addresses. Each reply is parsed into a
 * JSONObject, re-serialized and mapped with Jackson. findPrimaryType or mapTypeToAddressKind then
 * picks the first recognised Google type in list order, and the create helpers fill street, house,
 * city, country and region from the address components. Network and parse failures are caught and
 * become empty or partial lists, or null.
 */
package lime.taxi.key.lib.service

import android.net.Uri
import android.text.TextUtils
import com.fasterxml.jackson.databind.ObjectMapper
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.ClientApplication
import lime.taxi.key.lib.ngui.address.AbstractAddress
import lime.taxi.key.lib.ngui.address.GeoAddress
import lime.taxi.key.lib.ngui.address.item.AddressEntry
import lime.taxi.taxiclient.comm.google.AddressComponent
import lime.taxi.taxiclient.comm.google.GeoResult
import lime.taxi.taxiclient.comm.google.GoogleGeoObject
import lime.taxi.taxiclient.comm.google.placebyid.GooglePlaceByIdObj
import lime.taxi.taxiclient.comm.google.placebyid.Result
import lime.taxi.taxiclient.comm.google.placesuggest.GooglePlaceSuggestObj
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class GoogleAddressService {

    companion object {
        private val airportType = "airport"
        private val transitStationType = "transit_station"
        private val routeType = "route"
        private val localityType = "locality"
        private val countryType = "country"
        private val adminAreaLevel1Type = "administrative_area_level_1"
        private val streetNumberType = "street_number"
        private val streetAddressType = "street_address"
        private val rangeInterpolatedType = "RANGE_INTERPOLATED"
        private var instance: GoogleAddressService? = null

        fun getInstance(): GoogleAddressService {
            if (instance != null)
                return instance!!
            else
                return GoogleAddressService()
        }
    }

    /**
     * Read from resources on each access; the URL fields below use it once, at construction.
     */
    private val geocodeApiKey: String
        get() {
            val s = ClientApplication.getInstance().getString(R.string.google_geo_api_key)
            return s
        }

    private val placeApiKey: String
        get() {
            val s = ClientApplication.getInstance().getString(R.string.google_place_api_key)
            return s
        }

    /**
     * Each URL ends with an open parameter (latlng=, input= or placeid=) that the request methods
     * append to. The base passes through the session settings' geocoderUrl, and all three strings
     * are computed once, when the object is constructed.
     */
    private val geocodeUrl = Session.getInstance().settings.geocoderUrl("https://maps.googleapis.com/maps/api/geocode/json?key=$geocodeApiKey&result_type=street_address|country|political|airport&language=ru&latlng=")
    private val autocompleteUrl = Session.getInstance().settings.geocoderUrl("https://maps.googleapis.com/maps/api/place/autocomplete/json?key=$placeApiKey&language=ru&input=")
    /**
     * Appended after the encoded input so suggestions are biased within 1000 metres of
     * searchLocation.
     */
    private val radiusParam = "&radius=1000&location="
    private val placeDetailsUrl = Session.getInstance().settings.geocoderUrl("https://maps.googleapis.com/maps/api/place/details/json?key=$placeApiKey&language=ru&placeid=")

    /**
     * Midpoint of the current district's bounding box as "lat,lon", e.g. bounds 56.0/55.0 and
     * 38.0/37.0 give "55.5,37.5". It requires currentConfig and districtInfo to be set, otherwise
     * the !! throws.
     */
    private val searchLocation: String
        get() {
            val district = Session.getInstance().settings.currentConfig!!.districtInfo!!
            var lat = district.bound_latne + district.bound_latsw
            var lon = district.bound_lonne + district.bound_lonsw
            lat = lat / 2.0
            lon = lon / 2.0
            return lat.toString() + "," + lon
        }

    fun suggestPlaces(text: String): List<AddressEntry> {
        var resultList = ArrayList<AddressEntry>()
        val httpClient = OkHttpClient()
        // The URL, including searchLocation, is built before the try, so a missing district config
        // throws to the caller instead of returning an empty list.
        val request = Request.Builder()
                .url(autocompleteUrl + Uri.encode(text) + radiusParam + searchLocation)
                .build()

        try {
            // execute() blocks until the reply arrives, so this and the other request methods must
            // run off the Android main thread.
            val response = httpClient.newCall(request).execute()
            val objMapper = ObjectMapper()
            val respBody = response.body()!!.string()
            // A malformed body throws while being parsed into a JSONObject, and the catch below
            // handles it; Jackson then maps the re-serialized text into the typed object.
            val respJson = JSONObject(respBody)
            val gsuggestObj = objMapper.readValue(respJson.toString(), GooglePlaceSuggestObj::class.java)

            val resultArr = gsuggestObj.predictions

            resultArr.forEach {
                var aItem = AddressEntry()
                // Predictions whose types include none of the five recognised types are skipped;
                // the first recognised type, e.g. "route", becomes the entry's note.
                var aType = findPrimaryType(it.types)
                if (aType == null) aType = ""
                aItem.note = aType
                if (aItem.note.isEmpty()) return@forEach

                // The place id is stored in fullName, and the main and secondary texts go into
                // city and street.
                aItem.fullName = it.placeId
                aItem.city = it.structuredFormatting.mainText
                aItem.street = it.structuredFormatting.secondaryText
                resultList.add(aItem)
            }
        } catch (ex: Exception) {
            // Entries added before a failure are still returned.
            return resultList
        }

        return resultList
    }

    fun getPlaceDetails(placeId: String): GeoAddress? {
        val httpClient = OkHttpClient()
        val request = Request.Builder()
                .url(placeDetailsUrl + placeId)
                .build()

        try {
            val response = httpClient.newCall(request).execute()
            val objMapper = ObjectMapper()
            val respBody = response.body()!!.string()
            val respJson = JSONObject(respBody)
            val gplaceObj = objMapper.readValue(respJson.toString(), GooglePlaceByIdObj::class.java)
            // Returns null when the request, parsing or conversion fails, or when the place has no
            // supported kind.
            return createAddressFromPlaceResult(gplaceObj.result)
        } catch (ex: Exception) {
            return null
        }
    }

    fun reverseGeocode(latD: Double, lonD: Double): List<AbstractAddress> {
        var resultList = ArrayList<AbstractAddress>()
        val httpClient = OkHttpClient()
        val request = Request.Builder()
                .url(geocodeUrl + latD + "," + lonD)
                .build()

        try {
            val response = httpClient.newCall(request).execute()
            val objMapper = ObjectMapper()
            val respBody = response.body()!!.string()
            val respJson = JSONObject(respBody)
            val ggeoObj = objMapper.readValue(respJson.toString(), GoogleGeoObject::class.java)

            val resultArr = ggeoObj.results!!

            resultArr.forEach {
                // Drops results whose first recognised type is locality, or whose location is an
                // interpolated estimate (RANGE_INTERPOLATED). findPrimaryType and
                // mapTypeToAddressKind scan the same five types in list order, so a result
                // reaching createAddressFromGeoResult never has kind "locality".
                if (findPrimaryType(it.types) != localityType && it.geometry.locationType != rangeInterpolatedType) {
                    val aItem = createAddressFromGeoResult(it)
                    if (aItem != null)
                        resultList.add(aItem)
                }
            }
        } catch (ex: Exception) {
            return resultList
        }

        return resultList
    }

    private fun createAddressFromGeoResult(g: GeoResult): GeoAddress? {
        try {
            var streetVal: String?
            var houseVal: String? = null
            var cityVal: String? = null

            // An empty kind means no recognised type, so the result is discarded.
            val kindVal = mapTypeToAddressKind(g.types) ?: ""
            if (kindVal.isEmpty()) return null

            if (kindVal == "airport") {
                // Airports and transit stations use the airport component's long name as the
                // street and carry no house or city.
                streetVal = findComponentLongName(g.addressComponents, airportType)!!
            } else {
                streetVal = findComponentLongName(g.addressComponents, routeType)
                houseVal = findComponentLongName(g.addressComponents, streetNumberType)
                cityVal = findComponentLongName(g.addressComponents, localityType)
            }

            val countryVal = findComponentLongName(g.addressComponents, countryType)
            val regionVal = findComponentLongName(g.addressComponents, adminAreaLevel1Type)

            // Missing components arrive here as empty strings from findComponentLongName, not as
            // null.
            return GeoAddress(
                    g.geometry.location.lat, g.geometry.location.lng, kindVal,
                    countryVal, regionVal, cityVal, streetVal, houseVal, null, null)

        } catch(ex: Exception) {
            return null
        }
    }

    private fun createAddressFromPlaceResult(g: Result): GeoAddress? {
        try {
            var streetVal: String?
            var houseVal: String? = null
            var cityVal: String? = null

            val kindVal = mapTypeToAddressKind(g.types) ?: ""
            if (kindVal.isEmpty()) return null

            if (kindVal == "airport") {
                // Airports take the place's own name instead of an address component.
                streetVal = g.name
            } else if (kindVal == "street"){
                // Street-kind places need a non-empty route; the throw is caught below and yields
                // a null result.
                streetVal = findComponentLongName(g.addressComponents, routeType)!!
                if (TextUtils.isEmpty(streetVal))
                    throw Exception()
                cityVal = findComponentLongName(g.addressComponents, localityType)
            } else {
                // House and locality kinds both take the route, street number and locality.
                streetVal = findComponentLongName(g.addressComponents, routeType)
                houseVal = findComponentLongName(g.addressComponents, streetNumberType)
                cityVal = findComponentLongName(g.addressComponents, localityType)
            }

            val countryVal = findComponentLongName(g.addressComponents, countryType)
            val regionVal = findComponentLongName(g.addressComponents, adminAreaLevel1Type)

            return GeoAddress(
                    g.geometry.location.lat, g.geometry.location.lng, kindVal,
                    countryVal, regionVal, cityVal, streetVal, houseVal, null, null)

        } catch(ex: Exception) {
            return null
        }
    }

    /**
     * Returns the first element of types that is one of the five recognised types, so list order
     * decides, e.g. ["political","route","locality"] gives "route".
     */
    private fun findPrimaryType(types: List<String>): String? {
        types.forEach {
            if (it == streetAddressType || it == routeType
                    || it == airportType || it == localityType || it == transitStationType) {
                return it
            }
        }
        return null
    }

    /**
     * Maps the first recognised type to a kind: street_address to house, airport and
     * transit_station to airport, locality to locality, route to street; e.g.
     * ["route","street_address"] gives "street".
     */
    private fun mapTypeToAddressKind(types: List<String>): String? {
        types.forEach {
            if (it == streetAddressType) {
                return "house"
            } else if (it == airportType || it == transitStationType) {
                return "airport"
            } else if (it == localityType) {
                return "locality"
            } else if (it == routeType) {
                return "street"
            }
        }
        return null
    }

    /**
     * Returns the long name of the first component carrying cType, or an empty string rather than
     * null when none does, which is why callers test it with isEmpty.
     */
    private fun findComponentLongName(cList: List<AddressComponent>, cType: String): String? {
        cList.forEach { component ->
            component.types.forEach {
                if (it == cType)
                    return component.longName
            }
        }

        return ""
    }
}
