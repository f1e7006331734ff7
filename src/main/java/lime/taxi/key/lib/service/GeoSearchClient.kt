/*
 * Looks up addresses through the Yandex geocoder and suggestion HTTP services for the client app.
 * Each public method builds a query URL from the companion constants, the current district center
 * and an API key from app resources. It then runs a blocking OkHttp execute() call, so callers
 * need a thread that may wait on the network. Geocoder replies pass their GeoObjectCollection
 * subtree through Jackson and then parseFeature, while suggestion replies have their JSONP wrapper
 * stripped before each result goes through parseSuggestItem. Failures give null from searchAddress
 * and suggest, but an empty or partly filled list from reverseGeocode.
 */
package lime.taxi.key.lib.service

import com.fasterxml.jackson.databind.ObjectMapper
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.ClientApplication
import lime.taxi.key.lib.ngui.address.AbstractAddress
import lime.taxi.key.lib.ngui.address.YandexAddress
import lime.taxi.key.lib.ngui.address.item.AddressRecord
import lime.taxi.taxiclient.comm.yandex.FeatureMember
import lime.taxi.taxiclient.comm.yandex.GeoObjectCollection
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

class GeoSearchClient {

    /**
     * Returns null when the request or parsing throws, and an empty list when nothing survives the
     * kind filter in parseFeatures, so callers can tell a failure from no match.
     */
    fun searchAddress(searchAdr: String): List<YandexAddress>? {

        val client = OkHttpClient()
        // The ll parameter sends the district center as "lon,lat" to bias results toward it, and
        // kind=house is appended after the key.
        val request = Request.Builder()
                .url(geocodeUrl + URLEncoder.encode(searchAdr, "UTF-8") + llParam + getDistrictCenter() + apiKeyParam + getApiKey() + houseKindParam)
                .build()

        return try {
            // A missing body makes the !! throw, and the catch below turns that into null.
            val responseText = client.newCall(request).execute().body()!!.string()
            val jobj: JSONObject = JSONObject(responseText)
                                        .getJSONObject("response")
                                        .getJSONObject("GeoObjectCollection")
            val mapper = ObjectMapper()
            // The org.json subtree is serialized back to text so Jackson can bind it to the typed
            // collection.
            val ymstr = mapper.readValue(jobj.toString(), GeoObjectCollection::class.java)
            parseFeatures(ymstr)
        } catch (t: Exception) {
            null
        }

    }

    /**
     * The geocode value is "lon,lat", longitude first, and results are not filtered by kind. If a
     * later feature fails to parse, the features already added are still returned.
     */
    fun reverseGeocode(lat: Double, lon: Double): List<AbstractAddress> {
        val client = OkHttpClient()

        val request = Request.Builder()
                .url(geocodeUrl + lon + "," + lat + apiKeyParam + getApiKey() + houseKindParam)
                .build()

        val ret = ArrayList<AbstractAddress>()

        try {
            val responseText = client.newCall(request).execute().body()!!.string()
            val jobj = JSONObject(responseText)
                                    .getJSONObject("response")
                                    .getJSONObject("GeoObjectCollection")
            val mapper = ObjectMapper()
            val ymstr = mapper.readValue(jobj.toString(), GeoObjectCollection::class.java)

            // An absent featureMember list throws here, leaving ret empty.
            for (fm in ymstr.featureMember!!) {
                ret.add(parseFeature(fm))
            }

        } catch (t: Exception) {
        }

        return ret
    }

    /**
     * Only the first maxSuggestions (10) results are inspected, and each is kept only if its first
     * tag is one of five kinds, so fewer than ten can come back.
     */
    fun suggest(searchText: String): List<AddressRecord>? {
        val client = OkHttpClient()
        val request = Request.Builder()
                .url(suggestUrl + URLEncoder.encode(searchText, "UTF-8") + langSuffix + llParam + getDistrictCenter())
                .build()

        return try {
            val ret = ArrayList<AddressRecord>()
            val responseText = client.newCall(request).execute().body()!!.string()
            val jobj = JSONObject(stripJsonp(responseText))
            val results = jobj.getJSONArray("results")
            if (results.length() > 0) {
                var i = 0
                while (i < results.length() && i < maxSuggestions) {
                    val ar = parseSuggestItem(results.get(i).toString())
                    // city holds the first tag from parseSuggestItem, not a place name, so it
                    // serves as the kind filter here.
                    if ((ar != null) && ((ar.city == "house") || (ar.city == "airport") || (ar.city == "locality") ||
                            (ar.city == "railway station") || (ar.city == "street"))) {
                        ret.add(ar)
                    }
                    i++
                }
            }
            ret
        } catch (t: Exception) {
            null
        }

    }

    // Removes the JSONP wrapper "suggest.apply(...)" around the JSON payload
    private fun stripJsonp(iStr: String): String {
        var s = iStr.replaceFirst("suggest.apply\\(".toRegex(), "")
        // The last character, the closing parenthesis, is dropped unconditionally:
        // "suggest.apply({...})" becomes "{...}". An empty reply makes substring throw, which
        // suggest turns into null.
        s = s.substring(0, s.length - 1)
        return s
    }

    /**
     * Any missing field, or a uri without "?", throws and yields null, which suggest skips.
     */
    private fun parseSuggestItem(item: String): AddressRecord? {
        return try {
            val ar = AddressRecord()
            val uri = JSONObject(item).get("uri").toString()
            val suChunks = uri.split("\\?".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val paramChunks = suChunks[1].split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (chunk in paramChunks) {
                if (chunk.startsWith("ll=")) {
                    // "%2C" is a URL-encoded comma, so "ll=37.6%2C55.7" gives longitude 37.6 and
                    // latitude 55.7.
                    val ll = chunk.replace("ll=", "").split("%2C".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    ar.longitude = java.lang.Double.valueOf(ll[0])
                    ar.latitude = java.lang.Double.valueOf(ll[1])
                }
            }
            ar.shortName = (JSONObject(item).get("title") as JSONObject).get("text").toString()
            ar.fullName = (JSONObject(item).get("subtitle") as JSONObject).get("text").toString()
            ar.city = (JSONObject(item).get("tags") as JSONArray).get(0).toString()
            ar.note = (JSONObject(item).get("distance") as JSONObject).get("text").toString()
            ar
        } catch (t: Exception) {
            null
        }

    }

    /**
     * Only the first two comma parts of the name are used: the first becomes shortName, the second
     * longDescr, and any further parts are ignored.
     */
    private fun parseFeature(f: FeatureMember): YandexAddress {
        var shortName: String? = null
        var longDescr: String? = null
        val type = f.geoObject.metaDataProperty.geocoderMetaData.kind
        for (s in f.geoObject.name.split(",")) {
            if (shortName == null) {
                shortName = s.trim()
            } else {
                if (longDescr == null) {
                    longDescr = s.trim()
                }
            }
        }
        val houseNo: String? = null
        var street: String? = null
        var area: String? = null
        var locality: String? = null
        // Description parts go from the largest to the smallest unit, so walk them reversed
        val desc = f.geoObject.description.split(",").reversed()
        // For the description "A, B, C" reversed, street is "C", area "B" and locality "A". With
        // four or more parts, index 3 overwrites locality with the fourth part from the end.
        for (i in desc.indices) {
            when (i) {
                0 -> street = desc[i].trim()
                1 -> area = desc[i].trim()
                2 -> locality = desc[i].trim()
                3 -> locality = desc[i].trim()
            }
        }
        // pos holds "x y"; y, the second value, is passed to YandexAddress before x.
        val pos = f.geoObject.point.pos.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val x = java.lang.Double.valueOf(pos[0])
        val y = java.lang.Double.valueOf(pos[1])
        val precision = f.geoObject.metaDataProperty.geocoderMetaData.precision
        val ret = YandexAddress(y, x, type, street, area, locality, shortName, longDescr, houseNo, null)
        // The geocoder precision is carried in label.
        ret.label = precision
        return ret
    }

    /**
     * Keeps only house, railway, airport and locality kinds; a null or empty collection gives an
     * empty list.
     */
    private fun parseFeatures(fc: GeoObjectCollection?): List<YandexAddress> {
        val ret = ArrayList<YandexAddress>()
        if ((fc != null) && (fc.featureMember != null) && (fc.featureMember!!.size > 0)) {
            for (f in fc.featureMember!!) {
                val atom = f.geoObject.metaDataProperty.geocoderMetaData.kind
                if (atom == "house" || atom == "railway" || atom == "airport" || atom == "locality") {
                    ret.add(parseFeature(f))
                }
            }
        }
        return ret
    }

    private fun getApiKey(): String =
        ClientApplication.getInstance().getString(R.string.yandex_geo_api_key)

    // Center of the current district's bounding box as "lon,lat"
    private fun getDistrictCenter(): String {
        val districtInfo = Session.getInstance().settings.currentConfig.districtInfo
        // The midpoint of the bounding box, so bounds of 55 and 56 give a latitude of 55.5.
        val latitude = (districtInfo.bound_latne + districtInfo.bound_latsw) / 2
        val longitude = (districtInfo.bound_lonne + districtInfo.bound_lonsw) / 2
        return "$longitude,$latitude"
    }

    companion object {

        private var instance: GeoSearchClient? = null
        private val langSuffix = "&lang=ru_RU&n=5&origin=jsapi2Geocoder"
        private val maxSuggestions = 10
        private val llParam = "&ll="
        /**
         * Both URLs use custom getters, so settings are read again each time a request is built.
         */
        private val geocodeUrl get() = Session.getInstance().settings.geocoderUrl("https://geocode-maps.yandex.ru/1.x/?format=json&geocode=")
        private val suggestUrl get() = Session.getInstance().settings.geocoderUrl("https://suggest-maps.yandex.ru/suggest-geo?v=9&search_type=all&part=")
        private val apiKeyParam = "&apikey="
        private val houseKindParam = "&kind=house"


        fun getInstance(): GeoSearchClient =
            if (instance != null) instance as GeoSearchClient else GeoSearchClient()
    }


}
