// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: a small ORM over
// android.database.sqlite. An entity's table holds its instance fields; an int field named id is the
// auto key; every value is bound as an SQL parameter.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbUtils {

    private final SQLiteDatabase database;

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    private static final Map<String, DbUtils> OPEN = new HashMap<String, DbUtils>();

    /** One open database per file, shared by every caller. */
    public static synchronized DbUtils create(Context context, String dbName) {
        String path = context.getDatabasePath(dbName).getPath();
        DbUtils db = OPEN.get(path);
        if (db == null || !db.database.isOpen()) {
            db = new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
            OPEN.put(path, db);
        }
        return db;
    }

    public void save(Object entity) throws DbException {
        try {
            Class<?> type = entity.getClass();
            ContentValues values = new ContentValues();
            Field key = null;
            for (Field f : columns(type)) {
                if (isKey(f)) {
                    key = f;
                } else if (f.get(entity) != null) {
                    values.put(f.getName(), f.get(entity).toString());
                }
            }
            long rowId = database.insertOrThrow(table(type), null, values);
            // This stub writes the new row id into the entity's int id field on every save, which
            // xUtils does only in saveBindingId, not in save.
            if (key != null) {
                key.setInt(entity, (int) rowId);
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public void delete(Class<?> type, WhereBuilder where) throws DbException {
        try {
            database.execSQL("DELETE FROM " + table(type) + " WHERE " + where.getCondition(),
                    new Object[] { where.getValue() });
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public <T> List<T> findAll(Selector selector) throws DbException {
        List<T> result = new ArrayList<T>();
        Class<?> type = selector.getEntityType();
        try {
            // For an entity never saved, this stub creates its table here and gives an empty list,
            // whereas xUtils's findAll gives null when the table does not exist.
            Cursor cursor = database.query(table(type), null, null, null, null, null, selector.getOrderBy());
            try {
                while (cursor.moveToNext()) {
                    Object entity = type.getDeclaredConstructor().newInstance();
                    for (Field f : columns(type)) {
                        int index = cursor.getColumnIndex(f.getName());
                        if (index < 0 || cursor.isNull(index)) {
                            continue;
                        }
                        if (f.getType() == int.class || f.getType() == Integer.class) {
                            f.set(entity, cursor.getInt(index));
                        } else if (f.getType() == long.class || f.getType() == Long.class) {
                            f.set(entity, cursor.getLong(index));
                        } else {
                            f.set(entity, cursor.getString(index));
                        }
                    }
                    @SuppressWarnings("unchecked")
                    T t = (T) entity;
                    result.add(t);
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
        return result;
    }

    /** The entity's table name, its table made on first use. */
    private String table(Class<?> type) {
        String name = type.getName().replace('.', '_');
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name + " (");
        String separator = "";
        for (Field f : columns(type)) {
            sql.append(separator).append(f.getName());
            if (isKey(f)) {
                sql.append(" INTEGER PRIMARY KEY AUTOINCREMENT");
            } else if (f.getType() == int.class || f.getType() == long.class
                    || f.getType() == Integer.class || f.getType() == Long.class) {
                sql.append(" INTEGER");
            } else {
                sql.append(" TEXT");
            }
            separator = ", ";
        }
        database.execSQL(sql.append(")").toString());
        return name;
    }

    private static boolean isKey(Field f) {
        return f.getName().equals("id") && f.getType() == int.class;
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Field f : type.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }
}
