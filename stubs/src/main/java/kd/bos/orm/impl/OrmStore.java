// Stand-in for the host platform's ORM persistence: loads entity objects with their references and
// entry rows, saves them (insert or update, language rows, entries) and deletes them, on H2.
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.impl.Database;
import kd.bos.orm.query.QFilter;

public final class OrmStore {
    private static final int REF_DEPTH = 2;

    private OrmStore() {
    }

    public static DynamicObjectType type(EntityMeta meta) {
        return new DynamicObjectType(meta.name, new ArrayList<>(meta.fields.keySet()), meta.table);
    }

    public static DynamicObject newObject(String entity) {
        EntityMeta meta = EntityMeta.of(entity);
        DynamicObject obj = new DynamicObject(type(meta));
        for (Map.Entry<String, EntityMeta> e : meta.entries.entrySet()) {
            obj.set(e.getKey(), new DynamicObjectCollection(type(e.getValue())));
        }
        return obj;
    }

    public static List<Object> ids(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        try (DataSet ds = new OrmQuery(entity).query("id", filters, orderBy, top)) {
            while (ds.hasNext()) {
                Object id = ds.next().get(0);
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    public static List<DynamicObject> load(String entity, List<Object> ids) {
        EntityMeta meta = EntityMeta.of(entity);
        Map<Object, DynamicObject> byId = new HashMap<>();
        for (DynamicObject obj : rows(meta, meta.pk, ids, REF_DEPTH)) {
            byId.put(obj.getPkValue(), obj);
        }
        List<DynamicObject> list = new ArrayList<>();
        for (Object id : ids) {
            if (byId.containsKey(id)) {
                list.add(byId.get(id));
            }
        }
        return list;
    }

    private static List<DynamicObject> rows(EntityMeta meta, String keyColumn, List<Object> keys, int depth) {
        List<DynamicObject> list = new ArrayList<>();
        if (keys.isEmpty()) {
            return list;
        }
        StringBuilder sql = new StringBuilder("select t0.").append(meta.pk).append(" id");
        List<String> names = new ArrayList<>();
        for (EntityMeta.Field f : meta.fields.values()) {
            if (!f.name.equals("id")) {
                sql.append(", ").append(f.inLang ? "l." : "t0.").append(f.column).append(" c").append(names.size());
                names.add(f.name);
            }
        }
        sql.append(" from ").append(meta.table).append(" t0");
        if (meta.langTable != null) {
            sql.append(" left join ").append(meta.langTable).append(" l on l.fid = t0.").append(meta.pk)
                    .append(" and l.flocaleid = 'zh_CN'");
        }
        sql.append(" where t0.").append(keyColumn).append(" in (").append(String.join(",", java.util.Collections.nCopies(keys.size(), "?"))).append(')');
        if (meta.parentColumn != null && meta.fields.containsKey("seq")) {
            sql.append(" order by t0.fseq");
        }
        try (DataSet ds = Database.query(sql.toString(), keys.toArray())) {
            while (ds.hasNext()) {
                Row row = ds.next();
                DynamicObject obj = new DynamicObject(type(meta));
                obj.set("id", row.get(0));
                for (int i = 0; i < names.size(); i++) {
                    EntityMeta.Field f = meta.fields.get(names.get(i));
                    Object value = row.get(i + 1);
                    if (f.ref != null && (value == null || Long.valueOf(0L).equals(DynamicObject.toLong(value)))) {
                        obj.set(f.name, null);
                    } else if (f.ref != null && depth > 0) {
                        List<DynamicObject> refs = rows(EntityMeta.of(f.ref), EntityMeta.of(f.ref).pk, listOf(value), depth - 1);
                        obj.set(f.name, refs.isEmpty() ? null : refs.get(0));
                    } else if (f.ref != null) {
                        DynamicObject ref = new DynamicObject(type(EntityMeta.of(f.ref)));
                        ref.set("id", value);
                        obj.set(f.name, ref);
                    } else {
                        obj.set(f.name, value);
                    }
                }
                for (Map.Entry<String, EntityMeta> e : meta.entries.entrySet()) {
                    DynamicObjectCollection col = new DynamicObjectCollection(type(e.getValue()));
                    col.addAll(rows(e.getValue(), e.getValue().parentColumn, listOf(row.get(0)), depth));
                    obj.set(e.getKey(), col);
                }
                list.add(obj);
            }
        }
        return list;
    }

    private static List<Object> listOf(Object value) {
        List<Object> list = new ArrayList<>();
        list.add(value);
        return list;
    }

    public static void save(DynamicObject obj) {
        save(EntityMeta.of(obj.getDynamicObjectType().getName()), obj, null);
    }

    private static void save(EntityMeta meta, DynamicObject obj, Object parentId) {
        Object id = obj.getPkValue();
        if (id == null || Long.valueOf(0L).equals(DynamicObject.toLong(id))) {
            long next = Database.nextId();
            id = meta.fields.get("id").text ? String.valueOf(next) : (Object) next;
            obj.set("id", id);
        }
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        List<String> langCols = new ArrayList<>();
        List<Object> langVals = new ArrayList<>();
        for (EntityMeta.Field f : meta.fields.values()) {
            if (!f.name.equals("id") && obj.containsProperty(f.name)) {
                (f.inLang ? langCols : cols).add(f.column);
                (f.inLang ? langVals : vals).add(plain(f, obj.get(f.name)));
            }
        }
        if (parentId != null) {
            cols.add(meta.parentColumn);
            vals.add(parentId);
        }
        boolean exists = Database.query("select 1 from " + meta.table + " where " + meta.pk + " = ?", new Object[]{id}).hasNext();
        if (exists && !cols.isEmpty()) {
            vals.add(id);
            Database.update("update " + meta.table + " set " + String.join(" = ?, ", cols) + " = ? where " + meta.pk + " = ?", vals.toArray());
        } else if (!exists) {
            cols.add(0, meta.pk);
            vals.add(0, id);
            Database.update("insert into " + meta.table + " (" + String.join(",", cols) + ") values ("
                    + String.join(",", java.util.Collections.nCopies(cols.size(), "?")) + ")", vals.toArray());
        }
        if (!langCols.isEmpty()) {
            // Only one zh_CN language row is written here, and plain turns a LocaleString into a
            // single string, while the platform stores each language a LocaleString holds.
            Database.update("delete from " + meta.langTable + " where fid = ? and flocaleid = 'zh_CN'", new Object[]{id});
            langCols.add(0, "fpkid");
            langVals.add(0, String.valueOf(Database.nextId()));
            langCols.add("fid");
            langVals.add(id);
            langCols.add("flocaleid");
            langVals.add("zh_CN");
            Database.update("insert into " + meta.langTable + " (" + String.join(",", langCols) + ") values ("
                    + String.join(",", java.util.Collections.nCopies(langCols.size(), "?")) + ")", langVals.toArray());
        }
        for (Map.Entry<String, EntityMeta> e : meta.entries.entrySet()) {
            if (obj.get(e.getKey()) instanceof DynamicObjectCollection) {
                EntityMeta entry = e.getValue();
                deleteRows(entry, entry.parentColumn, listOf(id));
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) obj.get(e.getKey())) {
                    if (entry.fields.containsKey("seq")) {
                        row.set("seq", seq++);
                    }
                    save(entry, row, id);
                }
            }
        }
    }

    private static Object plain(EntityMeta.Field f, Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        if (value instanceof Boolean && f.text) {
            return (Boolean) value ? "1" : "0";
        }
        return value;
    }

    public static int delete(String entity, QFilter[] filters) {
        EntityMeta meta = EntityMeta.of(entity);
        List<Object> ids = ids(entity, filters, null, -1);
        deleteRows(meta, meta.pk, ids);
        return ids.size();
    }

    private static void deleteRows(EntityMeta meta, String keyColumn, List<Object> keys) {
        if (keys.isEmpty()) {
            return;
        }
        String in = " in (" + String.join(",", java.util.Collections.nCopies(keys.size(), "?")) + ")";
        List<Object> rowIds = new ArrayList<>();
        try (DataSet ds = Database.query("select " + meta.pk + " from " + meta.table + " where " + keyColumn + in, keys.toArray())) {
            while (ds.hasNext()) {
                rowIds.add(ds.next().get(0));
            }
        }
        for (EntityMeta entry : meta.entries.values()) {
            deleteRows(entry, entry.parentColumn, rowIds);
        }
        if (meta.langTable != null && !rowIds.isEmpty()) {
            Database.update("delete from " + meta.langTable + " where fid in ("
                    + String.join(",", java.util.Collections.nCopies(rowIds.size(), "?")) + ")", rowIds.toArray());
        }
        Database.update("delete from " + meta.table + " where " + keyColumn + in, keys.toArray());
    }
}
