/*
 * Keeps the app's settings in one private SharedPreferences file, storing objects as JSON strings
 * through one shared ObjectMapper and plain values directly. The current config and the user are
 * read from prefs on first use and then served from fields, so after that only the setAndSave
 * methods change what those getters return. Saving a config also stores its address base type,
 * which chooses the AddressSource that getAddressProvider builds and caches per type. Listeners
 * learn of config and card list changes through EventBus events posted after the data is written.
 */
package lime.taxi.key.lib.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import de.greenrobot.event.EventBus;

import lime.taxi.currency.Currency;
import lime.taxi.key.id52.R;
import lime.taxi.key.lib.comm.ClientAgreeLicense;
import lime.taxi.key.lib.format.DisplayFormats;
import lime.taxi.key.lib.ngui.address.Address;
import lime.taxi.key.lib.ngui.address.source.AddressSource;
import lime.taxi.key.lib.ngui.address.source.GoogleAddressSource;
import lime.taxi.key.lib.ngui.address.source.LimeAddressSource;
import lime.taxi.key.lib.ngui.address.source.YandexAddressSource;
import lime.taxi.key.lib.ngui.map.GeocoderType;
import lime.taxi.key.lib.utils.AppLogger;
import lime.taxi.taxiclient.webAPIv2.CardBindInfo;
import lime.taxi.taxiclient.webAPIv2.EstimCostInfo;
import lime.taxi.taxiclient.webAPIv2.ParamReqAuthRec;
import lime.taxi.taxiclient.webAPIv2.ParamRespConfig;
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo;

/**
 * The app's stored settings, kept in SharedPreferences: objects as JSON (Jackson), plain values
 * as they are. Setters save at once.
 */
public class Settings {

    /** A location fix less precise than this (km) is not used for a nearby address. */
    public static final double CLOSEST_RANGE_KM = 0.1;
    /** Radius (km) of the nearby-address search around a point. */
    public static final double CLOSEST_RANGE_SEARCH_KM = 0.3;
    /** The app leaves after this long in the background (ms), unless an order runs. */
    public static final long TIMEOUT_USERINACTIVITY_EXITAPP = 30 * 60 * 1000L;
    /** File of the old offline street base, deleted once the address history is migrated. */
    public static final String ADDRESS_DB_NAME = "limetaxiaddressbase";

    /** The current config before any district is chosen (compared by reference). */
    public static final ParamRespConfig NullConfig = new ParamRespConfig();

    /** Posted after a new current config is saved. */
    public static class CurrentConfigChangedEvent {
    }

    /** Posted after the list of the user's bound cards is saved. */
    public static class CardBindListChangedEvent {
    }

    /**
     * Every key this class uses lives in this one private file; a getter and its setter must use
     * the same key string.
     */
    private static final String PREFS_NAME = "limetaxi_settings";

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Unknown JSON properties are skipped, so JSON written from a class with fields the current
     * class lacks still parses instead of becoming null.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private DisplayFormats formatters;
    private ParamRespConfig currentConfig;
    private UserInfo userInfo;

    public Settings(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The stored name must be a GeocoderType constant name, because valueOf throws for any
        // other. With nothing stored, LIME is used until a config is saved.
        this.addressBaseType = GeocoderType.valueOf(prefs.getString("addressBaseType", GeocoderType.LIME.name()));
    }

    /** The object stored under key, or null when there is none or it does not parse. */
    public <T> T readObjectFromSharedPreferences(String key, Class<T> type) {
        return read(key, mapper.constructType(type));
    }

    /** Stores value as JSON under key; null removes the key. */
    public void writeObjectToSharedPreferences(String key, Object value) {
        // Removing the key makes it absent, so a later read treats it as missing.
        if (value == null) {
            prefs.edit().remove(key).apply();
            return;
        }
        try {
            // apply updates the in-memory prefs at once and writes the file in the background. If
            // serialising fails, the error is logged and the old value stays.
            prefs.edit().putString(key, mapper.writeValueAsString(value)).apply();
        } catch (IOException e) {
            AppLogger.getInstance().logError("Settings: cannot write " + key, e);
        }
    }

    public ParamRespConfig getCurrentConfig() {
        // Cached after the first call, so later calls never reread prefs. A missing or unparseable
        // entry becomes NullConfig, which callers detect with ==.
        if (currentConfig == null) {
            currentConfig = readObjectFromSharedPreferences("currentConfig", ParamRespConfig.class);
            if (currentConfig == null) {
                currentConfig = NullConfig;
            }
        }
        return currentConfig;
    }

    public void setAndSaveCurrentConfig(ParamRespConfig config) {
        // Order matters: the cache, the JSON and addressBaseType are all updated before the event
        // is posted, so listeners read the new config. config must not be null, since its address
        // base type is read at once.
        currentConfig = config;
        writeObjectToSharedPreferences("currentConfig", config);
        addressBaseType = config.getAddressBaseType();
        prefs.edit().putString("addressBaseType", addressBaseType.name()).apply();
        EventBus.getDefault().post(new CurrentConfigChangedEvent());
    }

    /** The registered user; null before the registration is complete. */
    public UserInfo getUserInfo() {
        // A null result is not cached, so until a user is saved every call reads prefs again.
        if (userInfo == null) {
            userInfo = readObjectFromSharedPreferences("userInfo", UserInfo.class);
        }
        return userInfo;
    }

    public void setAndSaveUserInfo(UserInfo info) {
        userInfo = info;
        writeObjectToSharedPreferences("userInfo", info);
    }

    /** The credentials of a server call: the user, the district and this device. */
    public ParamReqAuthRec getAuthRec() {
        UserInfo user = getUserInfo();
        // Without a stored user there are no credentials, so the result is null.
        if (user == null) {
            return null;
        }
        ParamRespConfig config = getCurrentConfig();
        // With no district info the index sent is 0; otherwise it is the district's own idx.
        int districtIdx = config.getDistrictInfo() == null ? 0 : config.getDistrictInfo().getIdx();
        return new ParamReqAuthRec(user.getPhone(), user.getPin(), districtIdx, getDeviceid(), getDeviceModel(),
                getOsVersion(), getAppVersion());
    }

    public List<CardBindInfo> getListCardBinds() {
        return readList("listCardBinds", CardBindInfo.class);
    }

    public void setListCardBinds(List<CardBindInfo> list) {
        writeObjectToSharedPreferences("listCardBinds", list);
        // The event is posted even when writing failed and the failure was only logged.
        EventBus.getDefault().post(new CardBindListChangedEvent());
    }

    public CardBindInfo getCardByBindingId(String bindingId) {
        return getCardByBindingId(getListCardBinds(), bindingId);
    }

    public CardBindInfo getCardByBindingId(List<CardBindInfo> list, String bindingId) {
        // A linear search returns the first card with an equal binding id; a null list, a null id
        // or no match gives null.
        if (list != null && bindingId != null) {
            for (CardBindInfo card : list) {
                if (bindingId.equals(card.getBindingId())) {
                    return card;
                }
            }
        }
        return null;
    }

    public ClientAgreeLicense getClientAgreedLicense() {
        return readObjectFromSharedPreferences("clientAgreedLicense", ClientAgreeLicense.class);
    }

    public void setClientAgreedLicense(ClientAgreeLicense license) {
        writeObjectToSharedPreferences("clientAgreedLicense", license);
    }

    /** Tariffs of the last cost estimate, shown before a new one arrives. */
    public List<EstimCostInfo> getCacheEstimCostInfoList() {
        return readList("cacheEstimCostInfoList", EstimCostInfo.class);
    }

    public void setCacheEstimCostInfoList(List<EstimCostInfo> list) {
        writeObjectToSharedPreferences("cacheEstimCostInfoList", list);
    }

    public void saveLastOrderData(ParamRespOrderInfo orderInfo) {
        writeObjectToSharedPreferences("lastOrderData", orderInfo);
    }

    public ParamRespOrderInfo readLastSavedOrderData() {
        return readObjectFromSharedPreferences("lastOrderData", ParamRespOrderInfo.class);
    }

    private <T> T read(String key, JavaType type) {
        String json = prefs.getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            // Parse errors are logged and treated like a missing key, so a stored value whose
            // shape no longer fits reads as null.
            return mapper.readValue(json, type);
        } catch (IOException e) {
            AppLogger.getInstance().logError("Settings: cannot read " + key, e);
            return null;
        }
    }

    private <T> List<T> readList(String key, Class<T> itemType) {
        List<T> list = read(key, mapper.getTypeFactory().constructCollectionType(List.class, itemType));
        // Never null: a missing or unparseable list becomes a new empty ArrayList, so callers can
        // iterate at once.
        return list == null ? new ArrayList<T>() : list;
    }

    public DisplayFormats getFormatters() {
        if (formatters == null) {
            // Built once from the configured currency string. That string must be the exact name
            // of a Currency constant, such as RUB, or valueOf throws.
            formatters = new DisplayFormats(Currency.valueOf(context.getString(R.string.config_app_currency)));
        }
        return formatters;
    }

    public String getPromoCode() {
        return prefs.getString("promoCode", null);
    }

    public void setPromoCode(String promoCode) {
        prefs.edit().putString("promoCode", promoCode).apply();
    }

    /** Writes the promo settings through before returning. */
    public void savePromoSettings() {
        // commit writes synchronously, so rewriting the current promo code puts it on disk before
        // the method returns, unlike the apply in setPromoCode.
        prefs.edit().putString("promoCode", getPromoCode()).commit();
    }

    public boolean isNeedShowDialogConfirmEmail() {
        return prefs.getBoolean("needShowDialogConfirmEmail", false);
    }

    public void setNeedShowDialogConfirmEmail(boolean need) {
        prefs.edit().putBoolean("needShowDialogConfirmEmail", need).apply();
    }

    public long getLastShowGeoWarningTime() {
        return prefs.getLong("lastShowGeoWarningTime", 0);
    }

    public void setLastShowGeoWarningTime(long time) {
        prefs.edit().putLong("lastShowGeoWarningTime", time).apply();
    }

    public void updateLastUserActivityTS() {
        // Stores the wall-clock time in ms; nothing in this class reads it back.
        prefs.edit().putLong("lastUserActivityTS", System.currentTimeMillis()).apply();
    }

    /** A random id made on the first call and kept for the life of the installation. */
    public String getDeviceid() {
        // The first call stores a new random UUID and every later call returns the stored one, so
        // the id changes only if the prefs are cleared.
        String id = prefs.getString("deviceid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("deviceid", id).apply();
        }
        return id;
    }

    public String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getAppVersion() {
        try {
            // Returns versionName of this package; the empty string is returned only if the
            // package lookup fails.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Base address of the taxi server: a stored value, by default R.string.config_app_serverurl. */
    public String getServerUrl() {
        return prefs.getString("serverUrl", context.getString(R.string.config_app_serverurl));
    }

    /** A geocoder's own url, its scheme and host replaced by the stored geocoder address when there is one. */
    public String geocoderUrl(String url) {
        String stored = prefs.getString("geocoderUrl", null);
        if (stored == null) {
            return url;
        }
        Uri host = Uri.parse(stored);
        return host.getScheme() + "://" + host.getEncodedAuthority() + url.substring(url.indexOf('/', url.indexOf("://") + 3));
    }

    public void setGeocoderUrl(String url) {
        // commit, so the new address is on disk before the method returns.
        prefs.edit().putString("geocoderUrl", url).commit();
    }

    public void setServerUrl(String url) {
        prefs.edit().putString("serverUrl", url).commit();
    }

    /** The address base (geocoder) in use: the current district's config's, else the app's own server. */
    public GeocoderType addressBaseType;
    private final Map<GeocoderType, AddressSource> addressSources = new EnumMap<>(GeocoderType.class);
    /**
     * Kept in memory only; nothing in this class saves it to prefs.
     */
    private List<Address> addressListRefererCreateOrder;

    /** The address source of addressBaseType, one per type. */
    public synchronized AddressSource getAddressProvider() {
        // One source per GeocoderType is built on first request and then reused; the method is
        // synchronized so two threads cannot build two sources of one type.
        AddressSource source = addressSources.get(addressBaseType);
        if (source == null) {
            // YANDEX and GOOGLE get their own sources; every other type, LIME included, gets
            // LimeAddressSource.
            source = addressBaseType == GeocoderType.YANDEX ? new YandexAddressSource()
                    : addressBaseType == GeocoderType.GOOGLE ? new GoogleAddressSource() : new LimeAddressSource();
            addressSources.put(addressBaseType, source);
        }
        return source;
    }

    /** Addresses (from, to) an outside link asked an order for. */
    public List<Address> getAddressListRefererCreateOrder() {
        return addressListRefererCreateOrder;
    }

    public void setAddressListRefererCreateOrder(List<Address> addresses) {
        this.addressListRefererCreateOrder = addresses;
    }
}
