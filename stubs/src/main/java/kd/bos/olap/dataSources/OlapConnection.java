// Stand-in for a connection to the OLAP server, which is not here: the cells of every cube live in
// the table t_olap_cell (fcube, fkey, fvalue) of the H2 database, fkey holding the cell's member of
// each dimension as "Dimension:member" pairs joined by "|" in dimension number order. It answers
// selects, saves and computing commands; parents are not aggregated, a select gives stored cells.
package kd.bos.olap.dataSources;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.impl.Database;
import kd.bos.logging.LogFactory;

public class OlapConnection implements AutoCloseable {
    private final String database;

    public OlapConnection(String database) {
        this.database = database;
    }

    public List<Object[]> select(SelectCommandInfo command) {
        List<String> dimensions = command.getDimensions();
        List<Object[]> rows = new ArrayList<>();
        load(command.getCube()).forEach((key, value) -> {
            Map<String, String> members = members(key);
            if (matches(members, command.getFilter())) {
                Object[] row = new Object[dimensions.size() + 1];
                for (int i = 0; i < dimensions.size(); i++) {
                    row[i] = members.get(dimensions.get(i));
                }
                BigDecimal plain = value.stripTrailingZeros();
                row[dimensions.size()] = plain.scale() < 0 ? plain.setScale(0) : plain;
                rows.add(row);
            }
        });
        return rows;
    }

    /** Writes the rows; gives the number of cells written. */
    public int save(SaveCommandInfo command) {
        List<String> dimensions = command.getDimensions();
        Map<String, BigDecimal> stored = command.isIncrement() ? load(command.getCube()) : new HashMap<>();
        Map<String, BigDecimal> cells = new LinkedHashMap<>();
        for (Object[] row : command.getRows()) {
            Map<String, String> members = new HashMap<>();
            for (int i = 0; i < dimensions.size(); i++) {
                members.put(dimensions.get(i), String.valueOf(row[i]));
            }
            String key = key(members);
            Object given = row[dimensions.size()];
            BigDecimal value = given == null ? null : new BigDecimal(given.toString().trim());
            if (command.isIncrement()) {
                BigDecimal old = cells.containsKey(key) ? cells.get(key) : stored.get(key);
                value = old == null ? value : value == null ? old : old.add(value);
            }
            cells.put(key, value);
        }
        return write(command.getCube(), cells);
    }

    /** Copies the cells within the filter onto their mapped members; gives the number of cells written. */
    public int execute(ComputingCommandInfo command) {
        Map<String, BigDecimal> targets = new LinkedHashMap<>();
        load(command.getCube()).forEach((key, value) -> {
            Map<String, String> members = members(key);
            if (!matches(members, command.getFilter())) {
                return;
            }
            for (Map.Entry<String, Map<String, String>> map : command.getMemberMap().entrySet()) {
                String target = map.getValue().get(members.get(map.getKey()));
                if (target == null) {
                    return;
                }
                members.put(map.getKey(), target);
            }
            targets.merge(key(members), value, BigDecimal::add);
        });
        return write(command.getCube(), targets);
    }

    /** The server holds nothing for a connection. */
    @Override
    public void close() {
    }

    private Map<String, BigDecimal> load(String cube) {
        Map<String, BigDecimal> cells = new LinkedHashMap<>();
        try (DataSet ds = Database.query("select fkey, fvalue from t_olap_cell where fcube = ? order by fkey", new Object[]{cube})) {
            for (Row row : ds) {
                cells.put(row.getString("fkey"), row.getBigDecimal("fvalue"));
            }
        }
        return cells;
    }

    private int write(String cube, Map<String, BigDecimal> cells) {
        List<Object[]> merged = new ArrayList<>();
        List<Object[]> cleared = new ArrayList<>();
        cells.forEach((key, value) -> {
            if (value == null) {
                cleared.add(new Object[]{cube, key});
            } else {
                merged.add(new Object[]{cube, key, value});
            }
        });
        Database.batch("delete from t_olap_cell where fcube = ? and fkey = ?", cleared);
        Database.batch("merge into t_olap_cell (fcube, fkey, fvalue) key (fcube, fkey) values (?, ?, ?)", merged);
        LogFactory.getLog(OlapConnection.class).info("olap " + database + "." + cube + ": " + cells.size() + " cells written");
        return cells.size();
    }

    private static boolean matches(Map<String, String> members, Map<String, Set<String>> filter) {
        return filter.entrySet().stream().allMatch(e -> e.getValue().contains(members.get(e.getKey())));
    }

    private static Map<String, String> members(String key) {
        Map<String, String> members = new HashMap<>();
        for (String pair : key.split("\\|")) {
            int colon = pair.indexOf(':');
            members.put(pair.substring(0, colon), pair.substring(colon + 1));
        }
        return members;
    }

    private static String key(Map<String, String> members) {
        StringBuilder key = new StringBuilder();
        new TreeMap<>(members).forEach((dimension, member) -> key.append(key.length() == 0 ? "" : "|").append(dimension).append(':').append(member));
        return key.toString();
    }
}
