/*
 * Compares address labels with the home and work string resources, and with each other, through
 * one helper that trims both sides and ignores case. Any null input makes every check false.
 */
package lime.taxi.key.lib.utils;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.ngui.ClientApplication;

/**
 * Labels of favourite addresses: the two pinned ones (home, work) and label clashes.
 */
public final class AddressUtils {

    private AddressUtils() {
    }

    /** True when the label is the home label. */
    public static boolean isHome(String label) {
        return same(label, ClientApplication.getInstance().getString(R.string.addr_descr_house));
    }

    /** True when the label is the work label. */
    public static boolean isWork(String label) {
        return same(label, ClientApplication.getInstance().getString(R.string.addr_descr_work));
    }

    /**
     * Gives the same answer as isHome, under a second name.
     */
    public static boolean isHomeAddress(String label) {
        return isHome(label);
    }

    /**
     * Gives the same answer as isWork, under a second name.
     */
    public static boolean isWorkAddress(String label) {
        return isWork(label);
    }

    /** True when the new description equals a label already given (case and outer spaces ignored). */
    public static boolean isDescriptionTaken(String description, String label) {
        return same(description, label);
    }

    private static boolean same(String a, String b) {
        // For example, " Home " and "home" match; null matches nothing, not even another null.
        return a != null && b != null && a.trim().equalsIgnoreCase(b.trim());
    }
}
