// Stand-in for the host platform's entity metadata, read from the schema's own comments:
// a table comment names the entity it holds ("epm_model") or the entry ("eb_x.entryentity");
// a column comment names the field and, after "->", the entity a reference points to.
// Defaults: entity x lives in t_x, field y in column fy, an entry table's key is fentryid and its
// link to the bill fid (a column commented "id" is the key instead); fields missing from a table are
// looked up in its "_l" language table.
package kd.bos.orm.impl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.impl.Database;

public class EntityMeta {
    private static final Map<String, EntityMeta> CACHE = new ConcurrentHashMap<>();

    public final String name;
    public final String table;
    public final String pk;
    /** The column linking an entry row to its bill; null for a bill. */
    public final String parentColumn;
    public final String langTable;
    public final Map<String, Field> fields = new LinkedHashMap<>();
    public final Map<String, EntityMeta> entries = new LinkedHashMap<>();

    public static class Field {
        public final String name;
        public final String column;
        public final boolean inLang;
        public final boolean text;
        public final String ref;

        Field(String name, String column, boolean inLang, boolean text, String ref) {
            this.name = name;
            this.column = column;
            this.inLang = inLang;
            this.text = text;
            this.ref = ref;
        }
    }

    private EntityMeta(String name, String table, String pk, String parentColumn, String langTable) {
        this.name = name;
        this.table = table;
        this.pk = pk;
        this.parentColumn = parentColumn;
        this.langTable = langTable;
    }

    public static void clear() {
        CACHE.clear();
    }

    public static EntityMeta of(String entity) {
        EntityMeta meta = CACHE.get(entity);
        if (meta == null) {
            meta = Database.call(c -> load(c, entity));
            CACHE.put(entity, meta);
        }
        return meta;
    }

    public Field field(String field) {
        Field f = fields.get(field);
        if (f == null && field.endsWith("_id")) {
            f = fields.get(field.substring(0, field.length() - 3)); // a reference's id
        }
        if (f == null) {
            throw new IllegalArgumentException("entity " + name + " has no field " + field);
        }
        return f;
    }

    private static EntityMeta load(Connection c, String entity) throws Exception {
        Map<String, String> remarks = new HashMap<>();
        try (ResultSet rs = c.createStatement().executeQuery(
                "select table_name, remarks from information_schema.tables where table_schema = 'public'")) {
            while (rs.next()) {
                remarks.put(rs.getString(1).toLowerCase(), rs.getString(2));
            }
        }
        String table = null;
        for (Map.Entry<String, String> e : remarks.entrySet()) {
            if (names(e.getValue()).contains(entity)) {
                table = e.getKey();
            }
        }
        if (table == null) {
            table = "t_" + entity;
            if (!remarks.containsKey(table)) {
                throw new IllegalArgumentException("no table for entity " + entity);
            }
        }
        EntityMeta meta = build(c, entity, table, remarks, false);
        for (Map.Entry<String, String> e : remarks.entrySet()) {
            for (String r : names(e.getValue())) {
                if (r.startsWith(entity + ".")) {
                    String entry = r.substring(entity.length() + 1);
                    meta.entries.put(entry, build(c, r, e.getKey(), remarks, true));
                }
            }
        }
        return meta;
    }

    private static EntityMeta build(Connection c, String name, String table, Map<String, String> remarks, boolean entry)
            throws Exception {
        Map<String, String[]> columns = columns(c, table);
        String pk = entry ? (columns.containsKey("fentryid") ? "fentryid" : "fpkid") : "fid";
        for (Map.Entry<String, String[]> col : columns.entrySet()) {
            pk = "id".equals(col.getValue()[1]) ? col.getKey() : pk; // a column commented "id" is the key
        }
        String lang = remarks.containsKey(table + "_l") ? table + "_l" : null;
        EntityMeta meta = new EntityMeta(name, table, pk, entry ? "fid" : null, lang);
        meta.fields.put("id", new Field("id", pk, false, isText(columns.get(pk)), null));
        for (Map.Entry<String, String[]> col : columns.entrySet()) {
            String column = col.getKey();
            if (column.equals(pk) || (entry && column.equals("fid"))) {
                continue;
            }
            meta.add(column, col.getValue(), false);
        }
        if (lang != null) {
            for (Map.Entry<String, String[]> col : columns(c, lang).entrySet()) {
                String column = col.getKey();
                if (!column.equals("fpkid") && !column.equals("fid") && !column.equals("flocaleid") && !column.equals("fentryid")) {
                    meta.add(column, col.getValue(), true);
                }
            }
        }
        return meta;
    }

    private void add(String column, String[] typeAndRemark, boolean inLang) {
        String remark = typeAndRemark[1];
        String field = column.startsWith("f") ? column.substring(1) : column;
        String ref = null;
        if (remark != null && !remark.isEmpty()) {
            int arrow = remark.indexOf("->");
            if (arrow >= 0) {
                ref = remark.substring(arrow + 2).trim();
                remark = remark.substring(0, arrow);
            }
            if (!remark.trim().isEmpty()) {
                field = remark.trim();
            }
        }
        if (!fields.containsKey(field)) {
            fields.put(field, new Field(field, column, inLang, isText(typeAndRemark), ref));
        }
    }

    private static boolean isText(String[] typeAndRemark) {
        int type = Integer.parseInt(typeAndRemark[0]);
        return type == Types.VARCHAR || type == Types.CHAR || type == Types.NVARCHAR || type == Types.NCHAR
                || type == Types.CLOB || type == Types.LONGVARCHAR;
    }

    private static Map<String, String[]> columns(Connection c, String table) throws Exception {
        Map<String, String[]> columns = new LinkedHashMap<>();
        try (ResultSet rs = c.getMetaData().getColumns(null, "public", table, null)) {
            while (rs.next()) {
                columns.put(rs.getString("COLUMN_NAME").toLowerCase(),
                        new String[]{String.valueOf(rs.getInt("DATA_TYPE")), rs.getString("REMARKS")});
            }
        }
        return columns;
    }

    /** The entities (or entries) a table comment names: several entities may share a table, joined by ",". */
    private static java.util.List<String> names(String remark) {
        return remark == null ? java.util.Collections.emptyList() : java.util.Arrays.asList(remark.split(","));
    }
}
