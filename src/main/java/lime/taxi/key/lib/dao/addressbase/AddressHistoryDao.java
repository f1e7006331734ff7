/*
 * Room generates the SQL access to addresshistory; every query except deleteAll is limited to one
 * configId.
 */
package lime.taxi.key.lib.dao.addressbase;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

/**
 * Address history rows of one district; newest first.
 */
@Dao
public interface AddressHistoryDao {

    /**
     * The cast sorts by number; compared as text, '9' would rank above '10'.
     */
    @Query("SELECT * FROM addresshistory WHERE configId = :configId ORDER BY CAST(createtime AS INTEGER) DESC")
    List<AddressHistory> getAll(int configId);

    /** Replaces the row of the same key and district. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(AddressHistory addressHistory);

    /**
     * Removes at most one row, since the unique index allows one row per idx and configId.
     */
    @Query("DELETE FROM addresshistory WHERE idx = :idx AND configId = :configId")
    void delete(String idx, int configId);

    @Query("SELECT * FROM addresshistory WHERE idx = :idx AND configId = :configId LIMIT 1")
    AddressHistory getFromIdx(String idx, int configId);

    /**
     * Empties the table for every district at once.
     */
    @Query("DELETE FROM addresshistory")
    void deleteAll();
}
