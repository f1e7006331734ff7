/*
 * Not a BaseAddress: a category has no index, name or coordinates here, only the stored icon file
 * name.
 */
package lime.taxi.key.lib.dao.addressbase.old;

/**
 * A place category of the old local address base; names the category's icon.
 */
public class PlacesCat {

    private final String iconfilename;

    public PlacesCat(String iconfilename) {
        this.iconfilename = iconfilename;
    }

    public String getIconfilename() {
        return iconfilename;
    }
}
