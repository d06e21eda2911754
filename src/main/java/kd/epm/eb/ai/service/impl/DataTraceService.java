/*
 * Turns dimension-to-member choices into cells and traces what each cell is made of. of() loads
 * the data set row, and the constructor loads the dimension order and the rule list once for the
 * instance. cells() and cell() build cells as ordered maps, always keyed in the data set's
 * dimension order. trace() uses the order of those keys both to build the node id and to pick the
 * dimension whose children make up the cell. value() and rule() are the two lookups each traced
 * node needs: the cube sum and the rule that writes it.
 */
package kd.epm.eb.ai.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.StringUtils;

/**
 * The assistant's data trace over a data set's cube. A cell names a member of some of the data set's
 * dimensions (the others take any member); its value sums the stored cells at the leaves under each
 * member it names. A cell with a parent member is made up of the cells of that member's children (the
 * first such dimension in the data set's order); a cell of leaves, of the cells that the released rule
 * writing it reads, else it is stored as it is. Rules (t_eb_bizrule, of the data set's rule sets) read
 * "Dim.member = expression": the left member is that of the cells written, each reference "Dim.member"
 * in the expression the written cell with that member. A node's id ("Dimension:member" pairs joined by
 * "|") names its cell.
 */
public class DataTraceService {
    /**
     * Group 1 is a dimension number that starts with a letter or underscore; group 2 is a member
     * number that runs up to whitespace, an arithmetic sign, a parenthesis or '='. For example,
     * "Account.A100 = Account.A200 + Account.A300" gives (Account, A100), (Account, A200) and
     * (Account, A300).
     */
    private static final Pattern REFERENCE = Pattern.compile("([A-Za-z_]\\w*)\\.([^\\s+\\-*/()=]+)");
    private final IModelCacheHelper cache;
    private final Dataset dataset;
    /** The data set's dimension numbers, in its order. */
    private final List<String> dimensions;
    /** The released rules of the data set, {number, name, formula}, the last to run first. */
    private final List<String[]> rules = new ArrayList<>();

    private DataTraceService(IModelCacheHelper cache, Dataset dataset) {
        this.cache = cache;
        this.dataset = dataset;
        // cells() walks this list, so every cell, and every node id built from a cell, follows
        // this order.
        this.dimensions = Arrays.asList(cache.getDimensionNums(dataset.getId()));
        // rule() takes the first match, so the sort order here decides which rule wins when
        // several rules write the same member.
        try (DataSet ds = DB.queryDataSet("DataTraceService.rules", BgBaseConstant.epm, "select r.fnumber, r.fname, r.fformula"
                + " from t_eb_bizrule r join t_eb_bizruleset s on s.fid = r.fruleset where s.fmodel = ? and s.fdataset = ?"
                + " and r.fstatus = '1' order by r.fseq desc, r.fid desc", new Object[]{cache.getModelobj().getId(), dataset.getId()})) {
            for (Row row : ds) {
                // The formula is trimmed so that lookingAt() in rule() can find the left reference
                // at the very start of the text.
                rules.add(new String[]{row.getString("fnumber"), row.getString("fname"), StringUtils.toNoEmptyString(row.getString("fformula")).trim()});
            }
        }
    }

    /** The trace over the model's data set with this number; an unknown number throws. */
    public static DataTraceService of(IModelCacheHelper cache, String datasetNumber) {
        try (DataSet ds = DB.queryDataSet("DataTraceService", BgBaseConstant.epm, "select fid, fnumber, fname, fbusinessmodelid"
                + " from t_eb_dataset where fmodelid = ? and fnumber = ?", new Object[]{cache.getModelobj().getId(), datasetNumber})) {
            // Only the first matching row is used.
            if (!ds.hasNext()) {
                throw new KDBizException(ResManager.loadResFormat("数据集编码不存在:%1", "DataTraceService_0", BgmChatbiServiceImpl.PROJECT, datasetNumber));
            }
            return new DataTraceService(cache, new Dataset(ds.next()));
        }
    }

    /** The cells of every combination of the members given (dimension number to member numbers). */
    public List<Map<String, Member>> cells(Map<String, Object> dimMembers) {
        // Every given dimension is checked before any member is looked up, so an unknown dimension
        // throws even when it comes last in the data set's order.
        for (String dim : dimMembers.keySet()) {
            member(dim, null);
        }
        // The product starts from one empty cell, and each given dimension multiplies it by its
        // member count. For example, Account [A1, A2] and Entity [E1, E2, E3] give 2 × 3 = 6
        // cells. When texts() gives no number for a dimension, more stays empty and so does the
        // result.
        List<Map<String, Member>> cells = new ArrayList<>();
        cells.add(new LinkedHashMap<>());
        // Looping over the data set's dimensions rather than the map's keys keeps the keys of each
        // cell in data set order, whatever order the caller's map had.
        for (String dim : dimensions) {
            if (!dimMembers.containsKey(dim)) {
                continue;
            }
            List<Map<String, Member>> more = new ArrayList<>();
            for (String number : BgmChatbiServiceImpl.texts(dimMembers.get(dim))) {
                Member member = member(dim, number);
                for (Map<String, Member> cell : cells) {
                    more.add(with(cell, dim, member));
                }
            }
            cells = more;
        }
        return cells;
    }

    /** The cell of a node id. */
    public Map<String, Member> cell(String nodeId) {
        // For example, "Account:A1|Entity:E1" becomes {Account=A1, Entity=E1}. Only the first ':'
        // splits a pair. A pair without ':' puts the whole pair under an empty dimension number,
        // which member() then checks like any other.
        Map<String, Object> dimMembers = new HashMap<>();
        for (String pair : nodeId.split("\\|")) {
            int colon = pair.indexOf(':');
            dimMembers.put(pair.substring(0, Math.max(colon, 0)), pair.substring(colon + 1));
        }
        // A node id holds one member per dimension, so the product has a single cell.
        return cells(dimMembers).get(0);
    }

    /**
     * A cell's node: id, members, value, what makes it up (compose: rule, children or stored, with
     * the rule or the dimension of the children), and with children, the nodes of those cells.
     */
    public Map<String, Object> trace(Map<String, Member> cell, boolean withChildren) {
        Map<String, Object> node = new LinkedHashMap<>();
        StringJoiner id = new StringJoiner("|");
        // The id follows the cell's key order, so cell(id) rebuilds the same cell from it.
        cell.forEach((dim, member) -> id.add(dim + ":" + member.getNumber()));
        node.put("id", id.toString());
        node.put("members", cell.entrySet().stream().map(e -> {
            Map<String, Object> member = BgmChatbiServiceImpl.item(null, e.getValue().getNumber(), e.getValue().getName());
            member.put("dimNumber", e.getKey());
            return member;
        }).collect(Collectors.toList()));
        // Every node, children included, costs one cube query for its value.
        node.put("value", value(cell));
        List<Map<String, Member>> parts = new ArrayList<>();
        String[] rule;
        // Children take precedence: a rule is looked for only when every member of the cell is a
        // leaf, and the first non-leaf dimension in key order is the one that is split.
        String parent = cell.entrySet().stream().filter(e -> !e.getValue().isLeaf()).map(Map.Entry::getKey).findFirst().orElse(null);
        if (parent != null) {
            node.put("compose", "children");
            node.put("dimNumber", parent);
            Member member = cell.get(parent);
            // Each child takes the parent's place in a copy of the cell; the other members stay as
            // they are.
            member.getViewOrDim().getChildren(member).forEach(child -> parts.add(with(cell, parent, child)));
        } else if ((rule = rule(cell)) != null) {
            node.put("compose", "rule");
            Map<String, Object> item = BgmChatbiServiceImpl.item(null, rule[0], rule[1]);
            item.put("formula", rule[2]);
            node.put("rule", item);
            // Only the text after the first '=' is scanned, so the written member is not counted
            // as a part of itself. With "Account.A100 = Account.A200 * Account.A300" and the cell
            // {Account=A100, Entity=E1}, the parts are {Account=A200, Entity=E1} and
            // {Account=A300, Entity=E1}. References to dimensions outside the data set, or to
            // unknown members, are skipped. A reference that appears twice gives two parts.
            Matcher reference = REFERENCE.matcher(rule[2].substring(rule[2].indexOf('=') + 1));
            while (reference.find()) {
                Member member = dimensions.contains(reference.group(1)) ? cache.getMember(reference.group(1), reference.group(2)) : null;
                if (member != null) {
                    parts.add(with(cell, reference.group(1), member));
                }
            }
        } else {
            node.put("compose", "stored");
        }
        if (withChildren) {
            // Children are traced without their own children, so a node reaches one level down;
            // going further needs cell() on a child's id.
            node.put("children", parts.stream().map(part -> trace(part, false)).collect(Collectors.toList()));
        }
        return node;
    }

    /** The rule writing the cell: the first whose left member is the cell's; null when none. */
    private String[] rule(Map<String, Member> cell) {
        for (String[] rule : rules) {
            Matcher left = REFERENCE.matcher(rule[2]);
            // A formula without '=', or one that starts with '=', is passed over. Only the left
            // member's own dimension is compared, so the cell's other members do not affect the
            // match.
            if (rule[2].indexOf('=') > 0 && left.lookingAt() && cell.containsKey(left.group(1))
                    && cell.get(left.group(1)).getNumber().equals(left.group(2))) {
                return rule;
            }
        }
        return null;
    }

    /** The sum of the stored cells at the leaves under each member of the cell. */
    private BigDecimal value(Map<String, Member> cell) {
        // Each dimension is filtered to the numbers of the members that getMembers() returns for
        // the member's ALL_DETAIL range.
        Map<String, Set<String>> filter = new HashMap<>();
        cell.forEach((dim, member) -> filter.put(dim, member.getViewOrDim().getMembers(member, RangeEnum.ALL_DETAIL.getIndex(), 0)
                .stream().map(Member::getNumber).collect(Collectors.toSet())));
        BigDecimal value = BigDecimal.ZERO;
        // Dimensions missing from the cell are given neither a column nor a filter. The last
        // column of each row is the value; when no rows come back, the sum stays zero.
        for (Object[] row : ShrekOlapServiceHelper.queryData(cache.getModelobj(), dataset, new ArrayList<>(cell.keySet()), filter)) {
            value = value.add((BigDecimal) row[row.length - 1]);
        }
        return value;
    }

    /** A member of a dimension of the data set (number null: the dimension alone); unknown ones throw. */
    private Member member(String dim, String number) {
        if (!dimensions.contains(dim)) {
            throw new KDBizException(ResManager.loadResFormat("数据集%1没有维度%2", "DataTraceService_1", BgmChatbiServiceImpl.PROJECT,
                    dataset.getNumber(), dim));
        }
        // A null number checks only the dimension and returns null.
        Member member = number == null ? null : cache.getMember(dim, number);
        if (number != null && member == null) {
            throw new KDBizException(ResManager.loadResFormat("维度%1中编码为%2的成员不存在", "DataTraceService_2", BgmChatbiServiceImpl.PROJECT,
                    dim, number));
        }
        return member;
    }

    private static Map<String, Member> with(Map<String, Member> cell, String dim, Member member) {
        // Copying gives each cell its own map. A replaced key keeps its place, and a new key goes
        // last.
        Map<String, Member> copy = new LinkedHashMap<>(cell);
        copy.put(dim, member);
        return copy;
    }
}
