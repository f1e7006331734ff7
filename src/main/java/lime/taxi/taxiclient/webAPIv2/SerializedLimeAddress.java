/*
 * Shared base for addresses of the server's own base, named by number and type with the client's
 * comment. Equality and hashing use the kind, the number and the comment.
 */
package lime.taxi.taxiclient.webAPIv2;

import java.util.Objects;

/**
 * An address of the server's own base, named by its number (idx) and type, with the client's comment
 * (entrance and the like).
 */
public abstract class SerializedLimeAddress extends SerializedAddress {

    private int idx;
    private String comment;

    public SerializedLimeAddress() {
    }

    public SerializedLimeAddress(int idx, String comment) {
        this.idx = idx;
        this.comment = comment;
    }

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        SerializedLimeAddress that = (SerializedLimeAddress) o;
        // A differing comment makes two addresses unequal even when they have the same number.
        return idx == that.idx && Objects.equals(comment, that.comment);
    }

    @Override
    public int hashCode() {
        // Includes getType, so a city and a building with the same idx and comment usually hash
        // apart; equals also keeps them apart.
        return Objects.hash(getType(), idx, comment);
    }

    @Override
    public String toString() {
        // A building with idx 12 and comment "entrance 2" prints "building#12 (entrance 2)"; with
        // a null comment it prints "building#12".
        return getType() + "#" + idx + (comment == null ? "" : " (" + comment + ")");
    }
}
