// Stand-in for the taxi company's server, a part of it (see TaxiStandInServer): the address base it serves.
package lime.taxi.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lime.taxi.taxiclient.webAPIv2.DistrictInfo;
import lime.taxi.taxiclient.webAPIv2.Point;
import lime.taxi.taxiclient.webAPIv2.RespAddressInfo;

/**
 * Part of the stand-in for the taxi company's server (see {@link TaxiStandInServer}): the address base it
 * serves, read from standin-data.json (districts, cities, streets, houses, places and the company's
 * tariffs, options, cars, promo codes and district settings), and the searches over it.
 */
public class AddressBase {

    public static final String DATA_RESOURCE = "/lime/taxi/standin/standin-data.json";

    public static class City {
        public int idx;
        public int district;
        public String name;
        public double lat;
        public double lon;
    }

    public static class Street {
        public int idx;
        public City city;
        public String name;
        public String kind;
        public List<Building> buildings = new ArrayList<>();

        public String fullName() {
            return kind + " " + name;
        }
    }

    public static class Building {
        public int idx;
        public Street street;
        public String house;
        public double lat;
        public double lon;
        public int entrances;
        public List<Place> places = new ArrayList<>();
    }

    public static class Place {
        public int idx;
        public String name;
        public String icon;
        public Building building;
        public City city;
        public double lat;
        public double lon;
        public List<String> details = new ArrayList<>();
    }

    /** The whole data file; the company's settings are read from it by {@link TaxiCompany}. */
    public final JsonNode data;
    public final Map<Integer, City> cities = new LinkedHashMap<>();
    public final Map<Integer, Street> streets = new LinkedHashMap<>();
    public final Map<Integer, Building> buildings = new LinkedHashMap<>();
    public final Map<Integer, Place> places = new LinkedHashMap<>();

    public AddressBase(JsonNode data) {
        this.data = data;
        for (JsonNode n : data.get("cities")) {
            City c = new City();
            c.idx = n.get("idx").asInt();
            c.district = n.get("district").asInt();
            c.name = n.get("name").asText();
            c.lat = n.get("lat").asDouble();
            c.lon = n.get("lon").asDouble();
            cities.put(c.idx, c);
        }
        for (JsonNode n : data.get("streets")) {
            Street s = new Street();
            s.idx = n.get("idx").asInt();
            s.city = cities.get(n.get("cityId").asInt());
            s.name = n.get("name").asText();
            s.kind = n.get("kind").asText();
            streets.put(s.idx, s);
        }
        for (JsonNode n : data.get("buildings")) {
            Building b = new Building();
            b.idx = n.get("idx").asInt();
            b.street = streets.get(n.get("ulicaId").asInt());
            b.house = n.get("house").asText();
            b.lat = n.get("lat").asDouble();
            b.lon = n.get("lon").asDouble();
            b.entrances = n.path("entrances").asInt(0);
            b.street.buildings.add(b);
            buildings.put(b.idx, b);
        }
        for (JsonNode n : data.get("places")) {
            Place p = new Place();
            p.idx = n.get("idx").asInt();
            p.name = n.get("name").asText();
            p.icon = n.get("icon").asText();
            p.building = buildings.get(n.path("buildingId").asInt(0));
            p.city = p.building != null ? p.building.street.city : cities.get(n.get("cityId").asInt());
            p.lat = n.get("lat").asDouble();
            p.lon = n.get("lon").asDouble();
            for (JsonNode d : n.path("details")) {
                p.details.add(d.asText());
            }
            if (p.building != null) {
                p.building.places.add(p);
            }
            places.put(p.idx, p);
        }
    }

    /** Reads the data file shipped on the class path. */
    public static AddressBase load() {
        try (InputStream in = AddressBase.class.getResourceAsStream(DATA_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException(DATA_RESOURCE + " is not on the class path");
            }
            return new AddressBase(new ObjectMapper().readTree(in));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + DATA_RESOURCE, e);
        }
    }

    // ---- districts ----

    public List<DistrictInfo> districts() {
        List<DistrictInfo> list = new ArrayList<>();
        for (JsonNode n : data.get("districts")) {
            list.add(new DistrictInfo(n.get("idx").asInt(), n.get("name").asText(),
                    n.get("bound_latne").asDouble(), n.get("bound_lonne").asDouble(),
                    n.get("bound_latsw").asDouble(), n.get("bound_lonsw").asDouble()));
        }
        return list;
    }

    /** The district's entry of the data file, or null. */
    public JsonNode district(int idx) {
        for (JsonNode n : data.get("districts")) {
            if (n.get("idx").asInt() == idx) {
                return n;
            }
        }
        return null;
    }

    /** The district whose box holds the point, or 0. */
    public int districtAt(double lat, double lon) {
        for (DistrictInfo d : districts()) {
            if (lat >= d.getBound_latsw() && lat <= d.getBound_latne() && lon >= d.getBound_lonsw() && lon <= d.getBound_lonne()) {
                return d.getIdx();
            }
        }
        return 0;
    }

    // ---- the app's address calls ----

    /** One address by type ("city", "street", "building", "place") and number, or null. */
    public RespAddressInfo info(String type, int idx) {
        if ("city".equals(type) && cities.containsKey(idx)) {
            return info(cities.get(idx));
        } else if ("street".equals(type) && streets.containsKey(idx)) {
            return info(streets.get(idx));
        } else if ("building".equals(type) && buildings.containsKey(idx)) {
            return info(buildings.get(idx));
        } else if ("place".equals(type) && places.containsKey(idx)) {
            return info(places.get(idx));
        }
        return null;
    }

    /**
     * Typed-address search. With a street filter: that street's houses whose number starts with the text.
     * Otherwise cities, streets and places whose name contains the text (a trailing house number is split
     * off and, when present, the matching streets' houses follow), within the city filter when one is given.
     */
    public List<RespAddressInfo> suggest(String template, int filterUlicaId, int filterCityId, int limit) {
        String text = template == null ? "" : template.trim().toLowerCase(Locale.ROOT);
        List<RespAddressInfo> list = new ArrayList<>();
        Street filterStreet = streets.get(filterUlicaId);
        if (filterStreet != null) {
            for (Building b : filterStreet.buildings) {
                if (b.house.toLowerCase(Locale.ROOT).startsWith(text)) {
                    list.add(info(b));
                }
            }
            return cut(list, limit);
        }
        String house = null;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(.*\\S)\\s+(\\d+\\S*)$").matcher(text);
        if (m.matches()) {
            text = m.group(1);
            house = m.group(2);
        }
        if (text.isEmpty()) {
            return list;
        }
        for (City c : cities.values()) {
            if (c.name.toLowerCase(Locale.ROOT).contains(text)) {
                list.add(info(c));
            }
        }
        for (Street s : streets.values()) {
            if ((filterCityId == 0 || s.city.idx == filterCityId) && s.fullName().toLowerCase(Locale.ROOT).contains(text)) {
                list.add(info(s));
                if (house != null) {
                    for (Building b : s.buildings) {
                        if (b.house.toLowerCase(Locale.ROOT).startsWith(house)) {
                            list.add(info(b));
                        }
                    }
                }
            }
        }
        for (Place p : places.values()) {
            if ((filterCityId == 0 || p.city.idx == filterCityId) && p.name.toLowerCase(Locale.ROOT).contains(text)) {
                list.add(info(p));
            }
        }
        return cut(list, limit);
    }

    /** The parts of an address to pick from: a house's entrances, a place's entrances or halls. */
    public List<RespAddressInfo> details(String type, int idx) {
        List<RespAddressInfo> list = new ArrayList<>();
        if ("building".equals(type) && buildings.containsKey(idx)) {
            Building b = buildings.get(idx);
            for (int i = 1; i <= b.entrances; i++) {
                list.add(detail("detailbuilding", b.idx, "подъезд " + i, b.lat, b.lon));
            }
        } else if ("place".equals(type) && places.containsKey(idx)) {
            Place p = places.get(idx);
            for (String d : p.details) {
                list.add(detail("detailplace", p.idx, d, p.lat, p.lon));
            }
        }
        return list;
    }

    /** Houses and places within range metres of the point, nearest first. */
    public List<RespAddressInfo> nearest(double lat, double lon, double rangeMeters, int limit) {
        List<Object> found = new ArrayList<>();
        for (Building b : buildings.values()) {
            if (distanceKm(lat, lon, b.lat, b.lon) * 1000 <= rangeMeters) {
                found.add(b);
            }
        }
        for (Place p : places.values()) {
            if (distanceKm(lat, lon, p.lat, p.lon) * 1000 <= rangeMeters) {
                found.add(p);
            }
        }
        found.sort(Comparator.comparingDouble(o -> distanceKm(lat, lon, latOf(o), lonOf(o))));
        List<RespAddressInfo> list = new ArrayList<>();
        for (Object o : found) {
            list.add(o instanceof Building ? info((Building) o) : info((Place) o));
        }
        return cut(list, limit);
    }

    /** The house nearest to the point within range metres, or null. */
    public Building nearestBuilding(double lat, double lon, double rangeMeters) {
        Building best = null;
        double bestKm = rangeMeters / 1000;
        for (Building b : buildings.values()) {
            double km = distanceKm(lat, lon, b.lat, b.lon);
            if (km <= bestKm) {
                best = b;
                bestKm = km;
            }
        }
        return best;
    }

    // ---- records ----

    public RespAddressInfo info(City c) {
        RespAddressInfo i = base("city", c.idx, c.lat, c.lon);
        i.setCityId(c.idx);
        i.setCityName(c.name);
        i.setFirstLine(c.name);
        JsonNode d = district(c.district);
        i.setSecondLine(d == null ? "" : d.get("region").asText());
        return i;
    }

    public RespAddressInfo info(Street s) {
        Building first = s.buildings.isEmpty() ? null : s.buildings.get(s.buildings.size() / 2);
        RespAddressInfo i = base("street", s.idx, first == null ? s.city.lat : first.lat, first == null ? s.city.lon : first.lon);
        i.setUlicaId(s.idx);
        i.setUlicaName(s.name);
        i.setCityId(s.city.idx);
        i.setCityName(s.city.name);
        i.setFirstLine(s.fullName());
        i.setSecondLine(s.city.name);
        return i;
    }

    public RespAddressInfo info(Building b) {
        RespAddressInfo i = base("building", b.idx, b.lat, b.lon);
        i.setBuildingId(b.idx);
        i.setUlicaId(b.street.idx);
        i.setUlicaName(b.street.name);
        i.setHouseNumber(b.house);
        i.setCityId(b.street.city.idx);
        i.setCityName(b.street.city.name);
        i.setFirstLine(b.street.name + ", " + b.house);
        i.setSecondLine(b.street.city.name);
        i.setHasDetail(b.entrances > 0);
        if (!b.places.isEmpty()) {
            StringBuilder orgs = new StringBuilder();
            for (Place p : b.places) {
                orgs.append(orgs.length() == 0 ? "" : ", ").append(p.name);
            }
            i.setSecondLineOrgs(orgs.toString());
        }
        return i;
    }

    public RespAddressInfo info(Place p) {
        RespAddressInfo i = base("place", p.idx, p.lat, p.lon);
        i.setPlaceName(p.name);
        i.setIconFileName(p.icon);
        i.setCityId(p.city.idx);
        i.setCityName(p.city.name);
        i.setFirstLine(p.name);
        i.setHasDetail(!p.details.isEmpty());
        if (p.building != null) {
            i.setBuildingId(p.building.idx);
            i.setUlicaId(p.building.street.idx);
            i.setUlicaName(p.building.street.name);
            i.setHouseNumber(p.building.house);
            i.setSecondLine(p.building.street.name + ", " + p.building.house + ", " + p.city.name);
        } else {
            i.setSecondLine(p.city.name);
        }
        return i;
    }

    private static RespAddressInfo base(String type, int idx, double lat, double lon) {
        RespAddressInfo i = new RespAddressInfo();
        i.setType(type);
        i.setIdx(idx);
        i.setCoords(new Point(lat, lon));
        return i;
    }

    private static RespAddressInfo detail(String type, int idx, String text, double lat, double lon) {
        RespAddressInfo i = base(type, idx, lat, lon);
        i.setFirstLine(text);
        return i;
    }

    private static List<RespAddressInfo> cut(List<RespAddressInfo> list, int limit) {
        return limit > 0 && list.size() > limit ? new ArrayList<>(list.subList(0, limit)) : list;
    }

    private static double latOf(Object o) {
        return o instanceof Building ? ((Building) o).lat : ((Place) o).lat;
    }

    private static double lonOf(Object o) {
        return o instanceof Building ? ((Building) o).lon : ((Place) o).lon;
    }

    /** Great-circle distance in kilometres. */
    public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
