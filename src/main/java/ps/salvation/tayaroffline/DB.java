/*
 * Local SQLite store for offline meter reading. It holds a subscriber list that is replaced as a
 * whole from a JSON array, and at most one reading per subscriber, each with a synced flag.
 * Readings are written by saveOrUpdateReading, listed for upload in creation order by pending, and
 * flagged by markSynced. After that they can no longer be edited or deleted per subscriber, only
 * wiped by clearReadings.
 */
package ps.salvation.tayaroffline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class DB extends SQLiteOpenHelper {

    static final String DATABASE_NAME = "tayar.db";
    /**
     * Raising this number makes onUpgrade run on existing databases; version 2 is the one that
     * adds the unique index on readings.
     */
    static final int VERSION = 2;

    DB(Context c) {
        super(c, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase d) {
        d.execSQL("CREATE TABLE subscribers(id INTEGER PRIMARY KEY,name TEXT,"
                + "phone TEXT,meter_number TEXT,previous_reading REAL,transformer TEXT)");

        d.execSQL("CREATE TABLE readings(uuid TEXT PRIMARY KEY,subscriber_id INTEGER,"
                + "previous_reading REAL,current_reading REAL,price_per_kwh REAL,synced INTEGER DEFAULT 0,created_at INTEGER)");

        // With this index, a second insert for the same subscriber fails with insertOrThrow, so
        // saveOrUpdateReading must update the existing row instead.
        d.execSQL("CREATE UNIQUE INDEX idx_readings_subscriber ON readings(subscriber_id)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase d, int oldV, int newV) {

        // Only databases created before version 2 take this path; fresh installs already get the
        // index from onCreate. For example, if subscriber 5 has rows with rowid 3 and 7, only
        // rowid 7 survives.
        if (oldV < 2) {
            // Keep only the latest reading per subscriber so the unique index can be created
            d.execSQL("DELETE FROM readings WHERE rowid NOT IN (SELECT MAX(rowid) FROM readings GROUP BY subscriber_id)");
            d.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_readings_subscriber ON readings(subscriber_id)");
        }
    }

    /**
     * The SELECT lists transformer before previous_reading, unlike the table, to match the
     * Subscriber constructor's argument order.
     */
    ArrayList<MainActivity.Subscriber> subscribers() {
        ArrayList<MainActivity.Subscriber> list = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT id,name,phone,meter_number,transformer,previous_reading FROM subscribers ORDER BY name", null);
        while (c.moveToNext()) {
            list.add(new MainActivity.Subscriber(c.getInt(0), c.getString(1), c.getString(2), c.getString(3),
                    c.getString(4), c.getDouble(5)));
        }
        c.close();
        return list;
    }

    /**
     * The delete and all inserts share one transaction. If an element lacks an integer id, or two
     * elements share an id, getInt or insertOrThrow throws, setTransactionSuccessful is skipped,
     * and endTransaction rolls back to the old list. Readings are not touched.
     */
    void replaceSubscribers(JSONArray arr) throws Exception {
        SQLiteDatabase d = getWritableDatabase();
        d.beginTransaction();
        try {
            d.delete("subscribers", null, null);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                ContentValues v = new ContentValues();
                v.put("id", o.getInt("id"));
                v.put("name", o.optString("name", ""));
                v.put("phone", o.optString("phone", ""));
                v.put("meter_number", o.optString("meter_number", ""));
                v.put("previous_reading", o.optDouble("previous_reading", 0));
                // The transformer value falls back to box_no, then to an empty string.
                v.put("transformer", o.optString("transformer", o.optString("box_no", "")));
                d.insertOrThrow("subscribers", null, v);
            }
            d.setTransactionSuccessful();
        } finally {
            d.endTransaction();
        }
    }

    /**
     * Upsert keyed on the subscriber. An unsynced reading is overwritten and gets a fresh
     * created_at, so it moves to the end of pending's order. A synced one makes the call return
     * without writing anything.
     */
    void saveOrUpdateReading(int sid, double prev, double cur, double price) {
        SQLiteDatabase d = getWritableDatabase();
        Cursor c = d.rawQuery(
                "SELECT uuid,synced FROM readings WHERE subscriber_id=? LIMIT 1",
                new String[]{String.valueOf(sid)});
        if (c.moveToFirst()) {
            String uuid = c.getString(0);
            int synced = c.getInt(1);
            c.close();
            // Readings already synced are left untouched
            if (synced == 1) return;
            ContentValues v = new ContentValues();
            v.put("previous_reading", prev);
            v.put("current_reading", cur);
            v.put("price_per_kwh", price);
            v.put("created_at", System.currentTimeMillis());
            d.update("readings", v, "uuid=?", new String[]{uuid});
        } else {
            c.close();
            ContentValues v = new ContentValues();
            v.put("uuid", UUID.randomUUID().toString());
            v.put("subscriber_id", sid);
            v.put("previous_reading", prev);
            v.put("current_reading", cur);
            v.put("price_per_kwh", price);
            v.put("synced", 0);
            v.put("created_at", System.currentTimeMillis());
            d.insertOrThrow("readings", null, v);
        }
    }

    /**
     * Returns null when the subscriber has no reading.
     */
    Read readingForSubscriber(int sid) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT uuid,subscriber_id,previous_reading,current_reading,price_per_kwh,synced "
                + "FROM readings WHERE subscriber_id=? LIMIT 1",
                new String[]{String.valueOf(sid)});
        Read r = null;
        if (c.moveToFirst()) {
            r = new Read(c.getString(0), c.getInt(1), c.getDouble(2), c.getDouble(3),
                    c.getDouble(4), c.getInt(5));
        }
        c.close();
        return r;
    }

    /**
     * Rows come oldest first by created_at, which is reset each time a reading is edited.
     */
    ArrayList<Read> pending() {
        ArrayList<Read> list = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT uuid,subscriber_id,previous_reading,current_reading,price_per_kwh,synced "
                + "FROM readings WHERE synced=0 ORDER BY created_at", null);
        while (c.moveToNext()) {
            list.add(new Read(c.getString(0), c.getInt(1), c.getDouble(2), c.getDouble(3),
                    c.getDouble(4), c.getInt(5)));
        }
        c.close();
        return list;
    }

    /**
     * Counts every reading, whether synced or not.
     */
    int readCount() {
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM readings", null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    void markSynced(String uuid) {
        ContentValues v = new ContentValues();
        v.put("synced", 1);
        getWritableDatabase().update("readings", v, "uuid=?", new String[]{uuid});
    }

    /**
     * Returns the number of rows removed: 0 when there is no reading or it is already synced,
     * otherwise 1, because the unique index allows one row per subscriber.
     */
    int deleteUnsyncedReading(int sid) {
        return getWritableDatabase().delete("readings", "subscriber_id=? AND synced=0",
                new String[]{String.valueOf(sid)});
    }

    void clearReadings() {
        getWritableDatabase().delete("readings", null, null);
    }

    /**
     * Only unsynced readings take the new price; synced ones keep the price they were saved with.
     */
    void updatePendingPrice(double price) {
        ContentValues v = new ContentValues();
        v.put("price_per_kwh", price);
        getWritableDatabase().update("readings", v, "synced=0", null);
    }

    /**
     * One readings row as read by readingForSubscriber and pending; synced holds the stored 0 or
     * 1.
     */
    static class Read {
        String uuid;
        int subId;
        double prev, cur, price;
        int synced;

        Read(String u, int s, double p, double c, double pr, int sy) {
            uuid = u;
            subId = s;
            prev = p;
            cur = c;
            price = pr;
            synced = sy;
        }
    }
}
