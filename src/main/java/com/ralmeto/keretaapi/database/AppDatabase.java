/*
 * Keeps the app's local SQLite data in tiket.db at schema version 2: a station list keyed by
 * station code, recent route searches keyed by departure and arrival code, and saved orders keyed
 * by order id. Every query goes through getDatabase, which hands out one static writable
 * connection shared by all instances and reopens it when closed. Inserts compile into the shared
 * statement field and use insert or replace, so a repeated key overwrites the old row instead of
 * failing. The station lookups seed four default stations when they find nothing and then read the
 * table again.
 */
package com.ralmeto.keretaapi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.ralmeto.keretaapi.gson.Order;
import com.ralmeto.keretaapi.gson.gSonSearchHistory;
import com.ralmeto.keretaapi.gson.gSonStation;
import com.ralmeto.keretaapi.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AppDatabase extends SQLiteOpenHelper {
    /**
     * Static, so every AppDatabase instance returns the same connection; getDatabase replaces it
     * only when it is null or closed.
     */
    private static SQLiteDatabase database = null;
    private final String createStationTableSql = "CREATE TABLE IF NOT EXISTS all_station([station_name] varchar(100),[station_code] varchar(100), [city_name] varchar(2000),PRIMARY KEY ([station_code]))";
    private final String insertStationSql = "insert or replace into all_station([station_name], [station_code],[city_name]) values (?,?,?)";
    private final String createOrderTableSql = "CREATE TABLE IF NOT EXISTS ms_order ([email] varchar(100), [type_transaction] INTEGER,[order_id] varchar(100),[output_json] varchar(5000),[add_time] datetime, PRIMARY KEY ([order_id]))";
    private final String createHistoryTableSql = "CREATE TABLE IF NOT EXISTS search_history([dept_station_code] varchar(100),[dept_station_name] varchar(100),[arr_station_code] varchar(100),[arr_station_name] varchar(100), [time] datetime,PRIMARY KEY ([dept_station_code], [arr_station_code]))";
    private final String insertOrderSql = "insert or replace into ms_order([email],[type_transaction], [order_id], [add_time]) values (?,?,?,?)";
    /**
     * Holds whichever statement was compiled last; each insert, delete and history save compiles a
     * new one into it.
     */
    private SQLiteStatement statement;
    private Context context;

    public AppDatabase(Context context) {
        super(context, "tiket.db", null, 2);
        this.context = context;

    }

    /**
     * Synchronized on this instance. The first call, or a call after the connection has closed,
     * opens it with getWritableDatabase, which runs onCreate or onUpgrade when needed.
     */
    public synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            database = getWritableDatabase();
        } else {
            if (!database.isOpen()) {
                database = getWritableDatabase();
            }
        }
        return database;
    }

    /**
     * The primary key is the departure and arrival code pair, so searching the same route again
     * replaces its row and refreshes its time instead of adding a duplicate. bindString throws on
     * a null argument. Returns the row id of the inserted row.
     */
    public long saveSearchHistory(String deptStationCode,
                                  String deptStationName, String arrStationCode,
                                  String arrStationName, String time) {
        statement = getDatabase()
                .compileStatement("insert or replace into search_history([dept_station_code],[dept_station_name], [arr_station_code],[arr_station_name],[time]) values (?,?,?,?,?)");

        statement.bindString(1, deptStationCode);
        statement.bindString(2, deptStationName);
        statement.bindString(3, arrStationCode);
        statement.bindString(4, arrStationName);
        statement.bindString(5, time);
        return statement.executeInsert();
    }

    public List<gSonSearchHistory> getSearchHistory() {
        SQLiteDatabase db = getDatabase();
        List<gSonSearchHistory> searchHistories = new ArrayList<>();

        // Returns at most 10 routes, newest time first; the limit is passed as text. Only the four
        // code and name columns are read, by position 0 to 3.
        Cursor c = db.query(
                "search_history",
                new String[]{"[dept_station_code]", "[dept_station_name]",
                        "[arr_station_code]", "[arr_station_name]"}, null,
                null, null, null, "[time] desc", "10");

        if (c.moveToFirst()) {
            do {
                gSonSearchHistory searchHistory = new gSonSearchHistory();
                searchHistory.dept_station_code = c.getString(0);
                searchHistory.dept_station_name = c.getString(1);
                searchHistory.arr_station_code = c.getString(2);
                searchHistory.arr_station_name = c.getString(3);
                searchHistories.add(searchHistory);
            } while (c.moveToNext());
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }

        return searchHistories;
    }

    /**
     * Uses insert or replace keyed on code, so seeding again just rewrites the same four rows.
     */
    private void seedStations() {
        // seed default stations
        insertStation("gambir", "GMR", "Jakarta Pusat");
        insertStation("bandung", "BD", "Bandung");
        insertStation("kiaracondong", "KAC", "Bandung");
        insertStation("lempuyangan", "LPN", "Yogyakarta");
    }

    public int countStations() {
        SQLiteDatabase db = getDatabase();
        // count(*) yields exactly one row, so the loop reads a single value; an empty table gives
        // 0.
        Cursor cursor = db.query("all_station", new String[]{"count(*)"}, null, null, null, null, null);
        int total = 0;
        if (cursor.moveToFirst()) {
            do {
                total = cursor.getInt(0);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return total;
    }

    /**
     * Returns the station with this exact code. When none matches, the four default stations are
     * written and every station is returned instead; for example, code XYZ on an empty table
     * yields the four seeded stations rather than an empty list.
     */
    public List<gSonStation> getStationsByCode(String codeStation) {
        List<gSonStation> stations = new ArrayList<>();
        SQLiteDatabase db = getDatabase();
        // The three column names are passed as one string, which the query builder copies into the
        // select list, so the cursor still has three columns in index order.
        Cursor cursor = db
                .query("all_station", new String[]{
                                " [station_name], [station_code],[city_name]"},
                        "[station_code]=?", new String[]{String.valueOf(codeStation)}, null, null,
                        null);

        if (cursor.getCount() == 0) {
            cursor.close();
            seedStations();
            cursor = db.rawQuery(
                    "SELECT [station_name], [station_code],[city_name] from all_station",
                    null);
        }

        if (cursor.moveToFirst()) {
            do {
                gSonStation station = new gSonStation();
                station.station_name = cursor.getString(0);
                station.station_code = cursor.getString(1);
                station.city_name = cursor.getString(2);
                stations.add(station);
            } while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return stations;
    }

    public List<gSonStation> searchStations(String keyword) {
        List<gSonStation> stations = new ArrayList<>();
        SQLiteDatabase db = getDatabase();
        // Matches the keyword only as an exact station code; == is SQLite's equality operator, so
        // there is no partial or name match.
        String sql = "SELECT [station_name], [station_code],[city_name] from all_station where station_code == ?";

        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(keyword)});

        // A miss falls back as in getStationsByCode: seed the defaults, then list every station.
        if (cursor.getCount() == 0) {
            cursor.close();
            seedStations();
            cursor = db.rawQuery(
                    "SELECT [station_name], [station_code],[city_name] from all_station",
                    null);
        }

        if (cursor.moveToFirst()) {
            do {
                gSonStation station = new gSonStation();
                station.station_name = AppUtils.toTitleCase(cursor.getString(0));
                // Only the name passes through toTitleCase; the code and city are returned unchanged.
                station.station_code = cursor.getString(1);
                station.city_name = cursor.getString(2);
                stations.add(station);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return stations;
    }

    public List<gSonStation> getAllStationsSorted() {
        SQLiteDatabase db = getDatabase();
        List<gSonStation> stations = new ArrayList<>();
        // The inner select tags rows whose city_name is exactly one space with 2 and all others
        // with 1, so those stations come after every named city; within a flag, rows are ordered
        // by city name only.
        String sql = "select [station_name], [station_code],[city_name] from "
                + "(select [station_name], [station_code],[city_name], "
                + "case when city_name = ' ' then 2 else 1 end as flag "
                + "from all_station ) order by flag, [city_name]";
        Cursor cursor = db.rawQuery(sql, null);

        // Only an empty table triggers seeding, after which the same sorted query runs again.
        if (cursor.getCount() == 0) {
            cursor.close();
            seedStations();
            cursor = db.rawQuery(sql, null);
        }
        if (cursor.moveToFirst()) {
            do {
                gSonStation station = new gSonStation();
                station.station_name = cursor.getString(0);
                station.station_code = cursor.getString(1);
                station.city_name = cursor.getString(2);
                stations.add(station);
            } while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return stations;
    }

    /**
     * station_code is the primary key, so inserting an existing code replaces its name and city.
     */
    public long insertStation(String stationName, String stationCode,
                              String cityName) {
        statement = getDatabase().compileStatement(insertStationSql);
        statement.bindString(1, stationName);
        statement.bindString(2, stationCode);
        statement.bindString(3, cityName);
        return statement.executeInsert();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createStationTableSql);
        db.execSQL(createHistoryTableSql);
        db.execSQL(createOrderTableSql);
    }

    /**
     * Both cases only create missing tables with IF NOT EXISTS; existing tables and rows stay as
     * they are. Case 1 covers an upgrade from version 1 to the current version 2, and case 2 runs
     * only once the constructor's version goes above 2.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (oldVersion) {
            case 1:
                db.execSQL(createStationTableSql);
                db.execSQL(createHistoryTableSql);
                db.execSQL(createOrderTableSql);
                break;
            case 2:
                db.execSQL(createStationTableSql);
                db.execSQL(createHistoryTableSql);
                db.execSQL(createOrderTableSql);
                break;
        }
    }

    /**
     * String.valueOf turns a null id into the text null, so a null id deletes nothing unless an
     * order has that exact id; an id that is not present is not an error.
     */
    public void deleteOrder(String orderId) {
        statement = getDatabase().compileStatement("delete from ms_order where order_id = ?");
        statement.bindString(1, String.valueOf(orderId));
        statement.executeUpdateDelete();
    }

    /**
     * Replace on an existing order_id deletes the old row and inserts a new one. Because
     * output_json is not in this insert, it becomes null again, and add_time is reset to now. Call
     * updateOrderOutputJson after this to fill the JSON.
     */
    public long insertOrder(String email, int type, String orderId) {
        statement = getDatabase().compileStatement(insertOrderSql);
        statement.bindString(1, email);
        statement.bindLong(2, type);
        statement.bindString(3, orderId);
        statement.bindString(4, AppUtils.formatDateTime(Calendar.getInstance().getTime()));
        return statement.executeInsert();
    }

    public long updateOrderOutputJson(String orderId, String outputJson) {
        SQLiteDatabase db = getDatabase();
        ContentValues dataToInsert;
        dataToInsert = new ContentValues();
        dataToInsert.put("output_json", outputJson);
        // Returns the number of rows changed: 0 when the id is absent, otherwise 1, since order_id
        // is the primary key.
        return db.update("ms_order", dataToInsert, "order_id = ?",
                new String[]{String.valueOf(orderId)});
    }

    public List<Order> getOrders() {
        List<Order> orders = new ArrayList<>();
        SQLiteDatabase db = getDatabase();
        String sql = "select [email],[type_transaction], [order_id], [add_time],[output_json] from ms_order ORDER BY [add_time] DESC";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    Order order = new Order();
                    order.email = cursor.getString(0);
                    order.type_transaction = cursor.getInt(1);
                    order.order_id = cursor.getString(2);
                    order.add_time = AppUtils.parseDateTime(cursor.getString(3));
                    order.output_json = cursor.getString(4);
                    // Adding each row at index 0 reverses the query's order, so the list ends up
                    // oldest first: rows read as t3, t2, t1 become [t1, t2, t3].
                    orders.add(0, order);
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return orders;
    }

}
