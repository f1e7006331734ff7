/*
 * Maps one address history entry to a row of the addresshistory table through Room, with a bean
 * getter and setter per column. The unique index on idx and configId lets AddressHistoryDao.insert
 * replace an entry instead of adding a duplicate.
 */
package lime.taxi.key.lib.dao.addressbase;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;

/**
 * One row of the address history: key, label, favourite flag, stored address (JSON), creation time
 * (epoch ms as text) and the district (config) it belongs to. One row per key and district.
 */
@Entity(tableName = "addresshistory", indices = {@Index(value = {"idx", "configId"}, unique = true)})
public class AddressHistory {

    // An id of 0 on insert lets SQLite assign the next id; a row replaced on conflict gets a new
    // id.
    @PrimaryKey(autoGenerate = true)
    private int id;

    private String idx;

    private String description;

    // Stored in column isFavorited, not favorited, so raw SQL must use that name.
    @ColumnInfo(name = "isFavorited")
    private boolean favorited;

    private String json;

    // Stored as text, so AddressHistoryDao casts it to an integer to sort by time.
    private String createtime;

    private int configId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIdx() {
        return idx;
    }

    public void setIdx(String idx) {
        this.idx = idx;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isFavorited() {
        return favorited;
    }

    public void setFavorited(boolean favorited) {
        this.favorited = favorited;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public int getConfigId() {
        return configId;
    }

    public void setConfigId(int configId) {
        this.configId = configId;
    }
}
