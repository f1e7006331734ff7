// Stand-in for the Yandex geocoder and suggest and the Google geocoding and places services the app calls
// (a part of the taxi company's server stand-in, TaxiStandInServer).
package lime.taxi.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lime.taxi.taxiclient.comm.google.AddressComponent;
import lime.taxi.taxiclient.comm.google.GeoResult;
import lime.taxi.taxiclient.comm.google.Geometry;
import lime.taxi.taxiclient.comm.google.GoogleGeoObject;
import lime.taxi.taxiclient.comm.google.Location;
import lime.taxi.taxiclient.comm.google.placebyid.GooglePlaceByIdObj;
import lime.taxi.taxiclient.comm.google.placebyid.Result;
import lime.taxi.taxiclient.comm.google.placesuggest.GooglePlaceSuggestObj;
import lime.taxi.taxiclient.comm.google.placesuggest.Prediction;
import lime.taxi.taxiclient.comm.google.placesuggest.StructuredFormatting;
import lime.taxi.taxiclient.comm.yandex.FeatureMember;
import lime.taxi.taxiclient.comm.yandex.GeoObject;
import lime.taxi.taxiclient.comm.yandex.GeoObjectCollection;
import lime.taxi.taxiclient.comm.yandex.GeoPoint;
import lime.taxi.taxiclient.comm.yandex.GeocoderMetaData;
import lime.taxi.taxiclient.comm.yandex.MetaDataProperty;

/**
 * Part of the stand-in for the taxi company's server (see {@link TaxiStandInServer}); stands in for the
 * Yandex geocoder and suggest and the Google geocoding and places services the app calls, answering in
 * their JSON forms from the stand-in's own address base.
 */
public class GeocoderAnswers {

    private final AddressBase base;
    private final ObjectMapper mapper = new ObjectMapper();

    public GeocoderAnswers(AddressBase base) {
        this.base = base;
    }

    // ======== Yandex ========

    /** /1.x/?format=json&geocode=<text or "lon,lat"> : {"response":{"GeoObjectCollection":...}}. */
    public String yandexGeocode(Map<String, String> query) throws Exception {
        String geocode = query.getOrDefault("geocode", "").trim();
        List<Object> found = new ArrayList<>();
        String[] lonLat = geocode.split(",");
        if (lonLat.length == 2 && isNumber(lonLat[0]) && isNumber(lonLat[1])) {
            double lon = Double.parseDouble(lonLat[0].trim());
            double lat = Double.parseDouble(lonLat[1].trim());
            // Yandex reverse geocoding answers with a chain of objects from the house up to the
            // country; here the answer is at most one house, the nearest within 300 m, and nothing
            // when no house is that close.
            AddressBase.Building b = base.nearestBuilding(lat, lon, 300);
            if (b != null) {
                found.add(b);
            }
        } else {
            found.addAll(searchText(geocode));
        }
        GeoObjectCollection collection = new GeoObjectCollection();
        collection.setFeatureMember(new ArrayList<>());
        for (Object o : found) {
            FeatureMember member = new FeatureMember();
            member.setGeoObject(yandexObject(o));
            collection.getFeatureMember().add(member);
        }
        ObjectNode root = mapper.createObjectNode();
        root.putObject("response").set("GeoObjectCollection", mapper.valueToTree(collection));
        return mapper.writeValueAsString(root);
    }

    /** /suggest-geo?part=<text>&ll=<lon,lat> : JSONP suggest.apply({"results":[...]}). */
    public String yandexSuggest(Map<String, String> query) throws Exception {
        String part = query.getOrDefault("part", "");
        double[] ll = lonLat(query.get("ll"));
        ObjectNode root = mapper.createObjectNode();
        ArrayNode results = root.putArray("results");
        for (Object o : searchText(part)) {
            ObjectNode r = results.addObject();
            double lat = o instanceof AddressBase.Street ? middle((AddressBase.Street) o).lat : latOf(o);
            double lon = o instanceof AddressBase.Street ? middle((AddressBase.Street) o).lon : lonOf(o);
            r.put("uri", "ymapsbm1://geo?ll=" + lon + "%2C" + lat + "&spn=0.001%2C0.001");
            r.putObject("title").put("text", titleOf(o));
            r.putObject("subtitle").put("text", cityOf(o).name);
            r.putArray("tags").add(o instanceof AddressBase.Street ? "street" : o instanceof AddressBase.Building ? "house"
                    : "airport".equals(((AddressBase.Place) o).icon) ? "airport" : "train".equals(((AddressBase.Place) o).icon) ? "railway station" : "house");
            double km = ll == null ? 0 : AddressBase.distanceKm(ll[1], ll[0], lat, lon);
            r.putObject("distance").put("text", String.format(Locale.ROOT, "%.1f км", km).replace('.', ','));
        }
        return "suggest.apply(" + mapper.writeValueAsString(root) + ")";
    }

    private GeoObject yandexObject(Object o) {
        GeoObject g = new GeoObject();
        AddressBase.City city = cityOf(o);
        String region = base.district(city.district).get("region").asText();
        String kind;
        if (o instanceof AddressBase.Building) {
            AddressBase.Building b = (AddressBase.Building) o;
            g.setName(b.street.fullName() + ", " + b.house);
            kind = "house";
        } else if (o instanceof AddressBase.Place) {
            AddressBase.Place p = (AddressBase.Place) o;
            g.setName(p.name);
            kind = "airport".equals(p.icon) ? "airport" : "train".equals(p.icon) ? "railway" : "house";
        } else {
            AddressBase.Street s = (AddressBase.Street) o;
            g.setName(s.fullName());
            kind = "street";
        }
        g.setDescription("Россия, " + region + ", " + city.name);
        GeoPoint point = new GeoPoint();
        double lat = o instanceof AddressBase.Street ? middle((AddressBase.Street) o).lat : latOf(o);
        double lon = o instanceof AddressBase.Street ? middle((AddressBase.Street) o).lon : lonOf(o);
        point.setPos(lon + " " + lat);
        g.setPoint(point);
        GeocoderMetaData meta = new GeocoderMetaData();
        meta.setKind(kind);
        meta.setPrecision(o instanceof AddressBase.Street ? "street" : "exact");
        MetaDataProperty property = new MetaDataProperty();
        property.setGeocoderMetaData(meta);
        g.setMetaDataProperty(property);
        return g;
    }

    // ======== Google ========

    /** /maps/api/geocode/json?latlng=<lat,lon> : the houses within 300 m, nearest first. */
    public String googleGeocode(Map<String, String> query) throws Exception {
        double[] latLng = lonLat(query.get("latlng"));
        GoogleGeoObject answer = new GoogleGeoObject();
        answer.setResults(new ArrayList<>());
        if (latLng != null) {
            // Google reverse geocoding also returns route, locality and wider results; here only
            // houses come back, and only those among the five nearest addresses within 300 m, so
            // places in that five leave fewer than five houses.
            for (lime.taxi.taxiclient.webAPIv2.RespAddressInfo info : base.nearest(latLng[0], latLng[1], 300, 5)) {
                if ("building".equals(info.getType())) {
                    AddressBase.Building b = base.buildings.get(info.getIdx());
                    GeoResult r = new GeoResult();
                    r.setTypes(Collections.singletonList("street_address"));
                    r.setGeometry(geometry(b.lat, b.lon, "ROOFTOP"));
                    r.setAddressComponents(components(b));
                    answer.getResults().add(r);
                }
            }
        }
        return mapper.writeValueAsString(answer);
    }

    /** /maps/api/place/autocomplete/json?input=<text> : predictions with place ids. */
    public String googleAutocomplete(Map<String, String> query) throws Exception {
        GooglePlaceSuggestObj answer = new GooglePlaceSuggestObj();
        answer.setPredictions(new ArrayList<>());
        // Google autocomplete returns at most five predictions, while searchText lets up to ten
        // through here.
        for (Object o : searchText(query.getOrDefault("input", ""))) {
            Prediction p = new Prediction();
            // Google place ids are opaque tokens; these are a type letter followed by the address
            // number, such as "b12" for house 12, which byPlaceId splits back apart.
            p.setPlaceId(placeId(o));
            p.setTypes(Arrays.asList(googleType(o), "geocode"));
            StructuredFormatting f = new StructuredFormatting();
            f.setMainText(titleOf(o));
            f.setSecondaryText(cityOf(o).name + ", Россия");
            p.setStructuredFormatting(f);
            answer.getPredictions().add(p);
        }
        return mapper.writeValueAsString(answer);
    }

    /** /maps/api/place/details/json?placeid=<id> : the place, or no result for an unknown id. */
    public String googleDetails(Map<String, String> query) throws Exception {
        GooglePlaceByIdObj answer = new GooglePlaceByIdObj();
        Object o = byPlaceId(query.getOrDefault("placeid", ""));
        if (o != null) {
            Result r = new Result();
            r.setTypes(Arrays.asList(googleType(o), "geocode"));
            r.setName(titleOf(o));
            AddressBase.Building b = o instanceof AddressBase.Building ? (AddressBase.Building) o
                    : o instanceof AddressBase.Place ? ((AddressBase.Place) o).building : middle((AddressBase.Street) o);
            double lat = o instanceof AddressBase.Place ? ((AddressBase.Place) o).lat : b.lat;
            double lon = o instanceof AddressBase.Place ? ((AddressBase.Place) o).lon : b.lon;
            r.setGeometry(geometry(lat, lon, "ROOFTOP"));
            List<AddressComponent> components = b != null ? components(b) : new ArrayList<>();
            if (o instanceof AddressBase.Street) {
                components.removeIf(c -> c.getTypes().contains("street_number"));
            }
            if (b == null) {
                components.add(component(cityOf(o).name, "locality"));
            }
            r.setAddressComponents(components);
            answer.setResult(r);
        }
        return mapper.writeValueAsString(answer);
    }

    private List<AddressComponent> components(AddressBase.Building b) {
        List<AddressComponent> list = new ArrayList<>();
        list.add(component(b.house, "street_number"));
        list.add(component(b.street.fullName(), "route"));
        list.add(component(b.street.city.name, "locality"));
        list.add(component(base.district(b.street.city.district).get("region").asText(), "administrative_area_level_1"));
        list.add(component("Россия", "country"));
        return list;
    }

    private static AddressComponent component(String name, String type) {
        AddressComponent c = new AddressComponent();
        c.setLongName(name);
        // Google gives street_number and route components without "political"; here every
        // component carries it, the house number and the street included.
        c.setTypes(Arrays.asList(type, "political"));
        return c;
    }

    private static Geometry geometry(double lat, double lon, String type) {
        Location l = new Location();
        l.setLat(lat);
        l.setLng(lon);
        Geometry g = new Geometry();
        g.setLocation(l);
        g.setLocationType(type);
        return g;
    }

    private static String googleType(Object o) {
        if (o instanceof AddressBase.Street) {
            return "route";
        }
        if (o instanceof AddressBase.Place) {
            String icon = ((AddressBase.Place) o).icon;
            return "airport".equals(icon) ? "airport" : "train".equals(icon) ? "transit_station" : "street_address";
        }
        return "street_address";
    }

    private static String placeId(Object o) {
        if (o instanceof AddressBase.Building) {
            return "b" + ((AddressBase.Building) o).idx;
        }
        if (o instanceof AddressBase.Place) {
            return "p" + ((AddressBase.Place) o).idx;
        }
        return "s" + ((AddressBase.Street) o).idx;
    }

    private Object byPlaceId(String id) {
        if (id.length() < 2) {
            return null;
        }
        int idx;
        try {
            idx = Integer.parseInt(id.substring(1));
        } catch (NumberFormatException e) {
            return null;
        }
        switch (id.charAt(0)) {
            case 'b': return base.buildings.get(idx);
            case 'p': return base.places.get(idx);
            case 's': return base.streets.get(idx);
            default: return null;
        }
    }

    // ======== shared ========

    /** Streets, houses ("street house") and places matching the text, at most ten. */
    private List<Object> searchText(String text) {
        List<Object> found = new ArrayList<>();
        String t = text.replace(",", " ").trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        if (t.isEmpty()) {
            return found;
        }
        String house = null;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(.*\\S)\\s+(\\d+\\S*)$").matcher(t);
        if (m.matches()) {
            t = m.group(1);
            house = m.group(2);
        }
        for (AddressBase.Street s : base.streets.values()) {
            String name = s.fullName().toLowerCase(Locale.ROOT);
            if (name.contains(t) || t.contains(s.name.toLowerCase(Locale.ROOT))) {
                if (house == null) {
                    found.add(s);
                }
                for (AddressBase.Building b : s.buildings) {
                    if (house != null ? b.house.equals(house) : false) {
                        found.add(b);
                    }
                }
            }
        }
        for (AddressBase.Place p : base.places.values()) {
            if (house == null && p.name.toLowerCase(Locale.ROOT).contains(t)) {
                found.add(p);
            }
        }
        return found.size() > 10 ? new ArrayList<>(found.subList(0, 10)) : found;
    }

    private static AddressBase.Building middle(AddressBase.Street s) {
        return s.buildings.get(s.buildings.size() / 2);
    }

    private static String titleOf(Object o) {
        if (o instanceof AddressBase.Building) {
            return ((AddressBase.Building) o).street.fullName() + ", " + ((AddressBase.Building) o).house;
        }
        if (o instanceof AddressBase.Place) {
            return ((AddressBase.Place) o).name;
        }
        return ((AddressBase.Street) o).fullName();
    }

    private static AddressBase.City cityOf(Object o) {
        if (o instanceof AddressBase.Building) {
            return ((AddressBase.Building) o).street.city;
        }
        if (o instanceof AddressBase.Place) {
            return ((AddressBase.Place) o).city;
        }
        return ((AddressBase.Street) o).city;
    }

    private static double latOf(Object o) {
        return o instanceof AddressBase.Building ? ((AddressBase.Building) o).lat : ((AddressBase.Place) o).lat;
    }

    private static double lonOf(Object o) {
        return o instanceof AddressBase.Building ? ((AddressBase.Building) o).lon : ((AddressBase.Place) o).lon;
    }

    /** "a,b" as two numbers, or null. */
    private static double[] lonLat(String s) {
        if (s == null) {
            return null;
        }
        String[] parts = s.split(",");
        if (parts.length != 2 || !isNumber(parts[0]) || !isNumber(parts[1])) {
            return null;
        }
        return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    private static boolean isNumber(String s) {
        return s.trim().matches("-?\\d+(\\.\\d+)?");
    }
}
