// Stand-in for another module's forecasting engine: a small working replacement. For each combination of the
// members given it reads the sample periods' values from the data set's cube (a member summing the stored
// leaves under it) and forecasts the periods asked by a linear trend (least squares) over the sample. It
// does not weigh the factors.
package kd.epm.bcs.forecast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.forecast.helper.ForecastChartHelper;
import kd.epm.eb.business.forecast.model.PredFactor;
import kd.epm.eb.business.forecast.model.PredModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;

public class Predict {
    private static final String PERIOD = "BudgetPeriod";
    private final IModelCacheHelper cache;
    private final Dataset dataset;

    public Predict(long modelId, long dataSetId) {
        this.cache = ModelCacheContext.getOrCreate(modelId);
        this.dataset = Dataset.of(QueryServiceHelper.queryOne("eb_dataset", "id,number,name,businessmodel", new QFilter("id", "=", dataSetId).toArray()));
    }

    /**
     * predStartNumber, predEndNumber: the first and last leaf periods forecast (start null: the one after the
     * last period holding data; end null: the start); sampleLen: the leaf periods before the start taken as the
     * sample. One combination gives predModel; several give results (dimMembers, success, predModel or message),
     * totalCombinations, successCount and failCount.
     */
    public Map<String, Object> doPredict(Map<String, List<String>> dimMembers, String predStartNumber, String predEndNumber, int sampleLen,
                                         List<PredFactor> factors) {
        List<Map<String, Member>> combinations = new ArrayList<>();
        combinations.add(new LinkedHashMap<>());
        dimMembers.forEach((dim, numbers) -> {
            List<Map<String, Member>> more = new ArrayList<>();
            for (Map<String, Member> combination : combinations) {
                for (String number : numbers) {
                    Member member = cache.getMember(dim, number);
                    if (member == null || PERIOD.equals(dim)) {
                        throw new KDBizException("no member " + number + " of " + dim + " to forecast");
                    }
                    Map<String, Member> copy = new LinkedHashMap<>(combination);
                    copy.put(dim, member);
                    more.add(copy);
                }
            }
            combinations.clear();
            combinations.addAll(more);
        });
        Map<String, Object> result = new HashMap<>();
        if (combinations.size() == 1) {
            result.put("predModel", predict(combinations.get(0), predStartNumber, predEndNumber, sampleLen));
            return result;
        }
        List<Map<String, Object>> results = new ArrayList<>();
        int success = 0;
        for (Map<String, Member> combination : combinations) {
            Map<String, Object> item = new LinkedHashMap<>();
            try {
                PredModel model = predict(combination, predStartNumber, predEndNumber, sampleLen);
                item.put("dimMembers", model.getDimMembers());
                item.put("predModel", model);
                success++;
            } catch (KDBizException e) {
                Map<String, String> numbers = new LinkedHashMap<>();
                combination.forEach((dim, member) -> numbers.put(dim, member.getNumber()));
                item.put("dimMembers", numbers);
                item.put("message", e.getMessage());
            }
            item.put("success", item.containsKey("predModel"));
            results.add(item);
        }
        result.put("results", results);
        result.put("totalCombinations", combinations.size());
        result.put("successCount", success);
        result.put("failCount", combinations.size() - success);
        return result;
    }

    private PredModel predict(Map<String, Member> combination, String start, String end, int sampleLen) {
        Dimension period = cache.getDimension(PERIOD);
        List<Member> periods = new ArrayList<>();
        period.getAllMembers().stream().filter(m -> m.getParentId() == 0L)
                .forEach(root -> periods.addAll(period.getMembers(root, RangeEnum.ALL_DETAIL.getIndex(), 0)));
        List<String> numbers = new ArrayList<>();
        periods.forEach(p -> numbers.add(p.getNumber()));
        Map<String, Set<String>> filter = new HashMap<>();
        filter.put(PERIOD, new HashSet<>(numbers));
        Map<String, String> dimMembers = new LinkedHashMap<>();
        combination.forEach((dim, member) -> {
            dimMembers.put(dim, member.getNumber());
            Set<String> leaves = new HashSet<>();
            member.getViewOrDim().getMembers(member, RangeEnum.ALL_DETAIL.getIndex(), 0).forEach(m -> leaves.add(m.getNumber()));
            filter.put(dim, leaves);
        });
        Map<String, BigDecimal> values = new HashMap<>();
        for (Object[] row : ShrekOlapServiceHelper.queryData(cache.getModelobj(), dataset, Arrays.asList(PERIOD), filter)) {
            values.merge((String) row[0], (BigDecimal) row[1], BigDecimal::add);
        }
        int last = -1;
        for (int i = 0; i < numbers.size(); i++) {
            last = values.containsKey(numbers.get(i)) ? i : last;
        }
        int from = start == null ? last + 1 : numbers.indexOf(start);
        int to = end == null ? from : numbers.indexOf(end);
        if (from < 0 || to < from || to >= numbers.size()) {
            throw new KDBizException("no leaf periods from " + start + " to " + end + " to forecast");
        }
        int first = Math.max(0, from - sampleLen);
        while (first < from && !values.containsKey(numbers.get(first))) {
            first++;
        }
        if (first == from) {
            throw new KDBizException("no sample data before " + numbers.get(from) + " for " + dimMembers);
        }
        // y = a + b * x over the sample, x counting periods from the sample's first
        int n = from - first;
        List<BigDecimal> sample = new ArrayList<>();
        double sumX = 0, sumY = 0, sumXY = 0, sumXX = 0;
        for (int x = 0; x < n; x++) {
            BigDecimal y = values.getOrDefault(numbers.get(first + x), BigDecimal.ZERO);
            sample.add(y);
            sumX += x;
            sumY += y.doubleValue();
            sumXY += x * y.doubleValue();
            sumXX += (double) x * x;
        }
        double b = n < 2 ? 0 : (n * sumXY - sumX * sumY) / (n * sumXX - sumX * sumX);
        double a = (sumY - b * sumX) / n;
        List<BigDecimal> predicted = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            predicted.add(BigDecimal.valueOf(a + b * (i - first)).setScale(2, RoundingMode.HALF_UP));
        }
        PredModel model = new PredModel();
        model.setDimMembers(dimMembers);
        model.setPeriodType(ForecastChartHelper.periodType(numbers.get(from)));
        model.setSampleIndexList(new ArrayList<>(numbers.subList(first, from)));
        model.setSampleValueList(sample);
        model.setPredIndexList(new ArrayList<>(numbers.subList(from, to + 1)));
        model.setPredValueList(predicted);
        return model;
    }
}
