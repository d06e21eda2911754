/*
 * Tests RuleExecCaseService and RuleController's rule-chain analysis on data loaded from
 * rulecases.sql on top of the TestDb seed. executeRuleExecCase returns only after its rules have
 * written cells into cube C21 for the given dimension members. submitRuleCase and
 * exeIntegrationRuleCase run in the background and are awaited by polling t_eb_ruleexeclog.
 * Outcomes are checked through stored cell values and each log's status and message.
 */
package kd.epm.eb.service.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.db.impl.Database;
import kd.bos.entity.api.ApiResult;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.eb.business.dataintegration.entity.IntegrationRuleCase;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCaseExecContext;
import kd.epm.eb.service.TestDb;
import kd.epm.eb.service.openapi.rule.RuleController;

class RuleExecCaseServiceTest {
    /**
     * The cell key lists every dimension as name:member in alphabetical order, leaving Account and
     * Entity to fill in and fixing all other members.
     */
    private static final String KEY = "Account:%s|AuditTrail:EntityInput|BudgetPeriod:FY2026.M01|ChangeType:CurrentPeriod|"
            + "Currency:CNY|DataType:Budget|Entity:%s|Metric:Money|Product:P01|Version:V1";
    private final RuleExecCaseService service = RuleExecCaseService.getInstance();

    @BeforeEach
    void seed() throws Exception {
        TestDb.reset();
        Database.runScript("classpath:/rulecases.sql");
    }

    private static void assertCell(String expected, String account, String entity) {
        List<Object[]> rows = TestDb.rows("select fvalue from t_olap_cell where fcube = 'C21' and fkey = ?", String.format(KEY, account, entity));
        // stripTrailingZeros and toPlainString let a stored 50.00 compare as "50". A missing cell
        // compares as null, and the failure message names the account and entity.
        assertEquals(expected, rows.isEmpty() ? null : ((BigDecimal) rows.get(0)[0]).stripTrailingZeros().toPlainString(), account + "@" + entity);
    }

    /**
     * Polls for up to ten seconds for a log row whose status is not "1", which the helper treats
     * as unfinished. It returns status, message, business source and main log id.
     */
    private static Object[] awaitLog(String where) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            List<Object[]> rows = TestDb.rows("select fstatus, fmessage, fbizsource, fmainlogid from t_eb_ruleexeclog where " + where);
            // Only the first matching row is checked, so where must pick out a single run.
            if (!rows.isEmpty() && !"1".equals(rows.get(0)[0])) {
                return rows.get(0);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no finished run");
    }

    private ApiResult execute(String caseNumber, String memberInfo) {
        return service.executeRuleExecCase(JSON.parseObject("{\"modelNumber\":\"M1\",\"ruleExecCaseNumber\":\"" + caseNumber
                + "\",\"memberInfo\":" + memberInfo + "}"));
    }

    @Test
    void runsTheRelatedReleasedRulesInGraphOrderForTheGivenMembers() {
        // The unknown member E99 and the unknown dimension Foo do not stop this run, which writes
        // only for E0101.
        ApiResult result = execute("RC1", "{\"Entity\":[\"E0101\",\"E99\"],\"Foo\":[\"X\"]}");
        assertTrue(result.getSuccess());
        assertEquals("规则执行方案执行完成，详情请查看执行记录。", result.getMessage());
        // The log shows R1 running before R2, each writing one cell for E0101, while E0102 was not
        // given and stays empty.
        assertCell("50", "A0102", "E0101");
        assertCell("70", "A02", "E0101");
        assertCell(null, "A02", "E0102");
        // fid 150041 is the log seeded for the queued run, so excluding it leaves only this
        // execution's log.
        assertEquals(Arrays.asList("2", "R1：写入1个单元格；R2：写入1个单元格；"),
                Arrays.asList(TestDb.rows("select fstatus, fmessage from t_eb_ruleexeclog where fname = 'RC1-收入计算' and fid <> 150041").get(0)));
        // no rule writes into A0101: nothing runs
        assertTrue(execute("RC1", "{\"Account\":[\"A0101\"]}").getSuccess());
        // Limiting the run to A0101, which no rule writes, succeeds but adds no log, so the count
        // stays at one.
        assertEquals(1, TestDb.rows("select fid from t_eb_ruleexeclog where fid <> 150041").size());
    }

    @Test
    void refusesUnknownRangeTypeAndUnreleasedCasesAndUnknownMembers() {
        // The cases are an unknown case, a case of another range type, a case with unreleased
        // rules, only unknown members, and no members at all, each with its own message.
        String[][] cases = {
            {"RC9", "{\"Entity\":[\"E0101\"]}", "未查询到相应的规则执行方案，请检查。"},
            {"RC2", "{\"Entity\":[\"E0101\"]}", "仅允许执行按业务规则设置的规则执行方案。"},
            {"RC3", "{\"Entity\":[\"E0101\"]}", "对应规则执行方案不允许未发布的规则执行，请检查。"},
            {"RC1", "{\"Entity\":[\"E99\"],\"Foo\":[\"E0101\"]}", "维度成员参数包含不存在的维度成员，请检查。"},
            {"RC1", "{}", "维度成员参数未传，请检查。"}};
        for (String[] c : cases) {
            ApiResult result = execute(c[0], c[1]);
            assertFalse(result.getSuccess());
            assertEquals(c[2], result.getMessage());
        }
        // Only the seeded A0101 cells remain, so no failed call wrote anything.
        assertTrue(TestDb.rows("select fkey from t_olap_cell where fkey not like 'Account:A0101|%'").isEmpty());
    }

    @Test
    void queuedRunTakesTheCaseRangeAndOrdersTheRules() throws Exception {
        // The context names a case and a pre-seeded log row, which the background run updates
        // rather than creating a new log.
        RuleCaseExecContext context = new RuleCaseExecContext();
        context.setCaseId(150021L);
        context.setLogId(150041L);
        service.submitRuleCase(Collections.singletonList(context));
        // With no members given, the run uses the case's own range, so each rule writes two cells,
        // one per entity.
        assertEquals(Arrays.asList("2", "R1：写入2个单元格；R2：写入2个单元格；"), Arrays.asList(awaitLog("fid = 150041")).subList(0, 2));
        assertCell("70", "A02", "E0101");
        assertCell("20", "A0102", "E0102");
        assertCell("25", "A02", "E0102");
    }

    @Test
    void integrationRunTakesTheFilterForConditionDimensions() throws Exception {
        // bound from JSON as the platform hands it in
        IntegrationRuleCase integration = new ObjectMapper().readValue("{\"ruleCaseId\":150021,\"caseRangeId\":150031,"
                + "\"rangeConditionJson\":\"{\\\"Entity\\\":\\\"condition\\\"}\",\"filterCondition\":"
                + "{\"Entity\":[{\"number\":\"E0102\",\"range\":\"10\"}]},\"mainLogId\":7}", IntegrationRuleCase.class);
        service.exeIntegrationRuleCase(Collections.singletonList(integration));
        // The integration run logs with business source integration and carries mainLogId 7 into
        // fmainlogid.
        Object[] log = awaitLog("fbizsource = 'integration'");
        assertEquals("2", log[0]);
        assertEquals(7L, ((Number) log[3]).longValue());
        assertCell("25", "A02", "E0102");
        // E0101 is outside the filter, so its A02 cell stays empty.
        assertCell(null, "A02", "E0101");
    }

    @Test
    void analyseRuleGivesTheChainOfARuleOrMember() {
        // analyseRule returns a list of rule maps giving each rule's number, predecessors,
        // successors and the members it writes.
        RuleController controller = new RuleController();
        Map<String, Object> params = new HashMap<>();
        params.put("modelNumber", "M1");
        params.put("ruleNumber", "R2");
        CustomApiResult<List<Map<String, Object>>> result = controller.analyseRule(params);
        assertTrue(result.isStatus());
        List<Map<String, Object>> chain = result.getData();
        // Asking for R2 yields R1 first and then R2, since R1 precedes it.
        assertEquals(Arrays.asList("R1", "R2"), Arrays.asList(chain.get(0).get("number"), chain.get(1).get("number")));
        assertEquals(Collections.singletonList("R2"), chain.get(0).get("successors"));
        assertEquals(Collections.singletonList("R1"), chain.get(1).get("predecessors"));
        assertEquals("{Account=[A02]}", String.valueOf(chain.get(1).get("writes")));
        params.remove("ruleNumber");
        // Given a member instead of a rule, the result for A0102 has three entries.
        params.put("memberNumber", "A0102");
        assertEquals(3, controller.analyseRule(params).getData().size());
        // An unknown member yields status false with code rule-chain-error and a message rather
        // than an exception.
        params.put("memberNumber", "A09");
        result = controller.analyseRule(params);
        assertFalse(result.isStatus());
        assertEquals("rule-chain-error", result.getErrorCode());
        assertEquals("未找到编码为A09的规则或成员的规则", result.getMessage());
    }
}
