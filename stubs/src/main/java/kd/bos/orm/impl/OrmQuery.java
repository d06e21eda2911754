// Stand-in for the host platform's ORM query: turns entity field paths ("model.number",
// "entryentity.amount") into joins over the entity tables and runs the select on the H2 database.
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.db.impl.Database;
import kd.bos.orm.query.QFilter;

public class OrmQuery {
    private final EntityMeta root;
    private final Map<String, String> aliases = new LinkedHashMap<>();
    private final List<String> joins = new ArrayList<>();

    public OrmQuery(String entity) {
        this.root = EntityMeta.of(entity);
        aliases.put("", "t0");
    }

    /** The SQL column of a field path, joining the tables it passes through. */
    public String column(String path) {
        String[] segs = path.trim().split("\\.");
        EntityMeta cur = root;
        String alias = "t0";
        String prefix = "";
        for (int i = 0; i < segs.length - 1; i++) {
            String seg = segs[i];
            prefix = prefix + "." + seg;
            EntityMeta next;
            String on;
            if (cur.entries.containsKey(seg)) {
                next = cur.entries.get(seg);
                on = "%s." + next.parentColumn + " = " + alias + "." + cur.pk;
            } else {
                EntityMeta.Field f = cur.field(seg);
                if (f.ref == null) {
                    throw new IllegalArgumentException(cur.name + "." + seg + " is not a reference");
                }
                next = EntityMeta.of(f.ref);
                on = "%s." + next.pk + " = " + alias + "." + f.column;
            }
            alias = join(prefix, next.table, on);
            cur = next;
        }
        EntityMeta.Field f = cur.field(segs[segs.length - 1]);
        if (f.inLang) {
            // Localized fields are always read from the zh_CN language row in this stub, while the
            // platform reads them in the current user's language.
            String lang = join(prefix + "#l", cur.langTable, "%s.fid = " + alias + "." + cur.pk + " and %s.flocaleid = 'zh_CN'");
            return lang + "." + f.column;
        }
        return alias + "." + f.column;
    }

    private String join(String key, String table, String on) {
        String alias = aliases.get(key);
        if (alias == null) {
            alias = "t" + aliases.size();
            aliases.put(key, alias);
            joins.add(" left join " + table + " " + alias + " on " + on.replace("%s", alias));
        }
        return alias;
    }

    /** Selected items "path", "path alias" or "path as alias": the path and the name it is read by. */
    public static List<String[]> selectors(String selector) {
        List<String[]> list = new ArrayList<>();
        for (String item : selector.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String name = words.length == 1 ? words[0] : words[words.length - 1];
            list.add(new String[]{words[0], name});
        }
        return list;
    }

    public DataSet query(String selector, QFilter[] filters, String orderBy, int top) {
        List<String[]> items = selectors(selector);
        List<String> cols = new ArrayList<>();
        String[] names = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            cols.add(column(items.get(i)[0]) + " c" + i);
            names[i] = items.get(i)[1];
        }
        List<Object> params = new ArrayList<>();
        String where = where(filters, params);
        String order = orderBy(orderBy);
        String sql = "select " + String.join(", ", cols) + " from " + root.table + " t0" + String.join("", joins)
                + where + order + (top >= 0 ? " limit " + top : "");
        DataSet ds = Database.query(sql, params.toArray());
        List<Object[]> rows = new ArrayList<>();
        while (ds.hasNext()) {
            rows.add(ds.next().values());
        }
        return new DataSet(new RowMeta(names), rows);
    }

    public String where(QFilter[] filters, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    sb.append(sb.length() == 0 ? " where " : " and ").append(f.toSql(this, params));
                }
            }
        }
        return sb.toString();
    }

    public String orderBy(String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        for (String item : orderBy.split(",")) {
            String[] words = item.trim().split("\\s+");
            parts.add(column(words[0]) + (words.length > 1 ? " " + words[1] : ""));
        }
        return " order by " + String.join(", ", parts);
    }
}
