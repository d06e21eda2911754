-- business rules and rule execution cases over the test seed (kept out of the seed: the data trace
-- of the ChatBI assistant reads the released rules of DS1)
-- rule set of BM1 on DS1: R1 writes A0102 from A0101, R2 reads both (released), R3 is not released;
-- case RC1 lists R2 before R1 and runs over E01's leaves, RC2 is range-type, RC3 holds the unreleased R3;
-- A0101 holds 100 for E0101 and 40 for E0102; log 150041 is waiting for a run
INSERT INTO t_eb_bizruleset (fid, fnumber, fname, fmodel, fbizmodel, fdataset) VALUES (150001, 'RS1', '收入规则', 1, 31, 21);
INSERT INTO t_eb_bizrule (fid, fnumber, fname, fruleset, fformula, fstatus, fseq) VALUES
    (150011, 'R1', '服务收入', 150001, 'Account.A0102 = Account.A0101 * 0.5', '1', 1),
    (150012, 'R2', '费用', 150001, 'Account.A02 = (Account.A0101 + Account.A0102) / 2 - 5', '1', 2),
    (150013, 'R3', '收入', 150001, 'Account.A01 = Account.A0101 + Account.A0102', '0', 3);
INSERT INTO t_eb_ruleexeccase (fid, fnumber, fname, fmodel, fbizmodel, ftype, fallowdisable) VALUES
    (150021, 'RC1', '收入计算', 1, 31, '1', '0'), (150022, 'RC2', '范围计算', 1, 31, '2', '0'),
    (150023, 'RC3', '汇总计算', 1, 31, '1', '0');
INSERT INTO t_eb_ruleexeccaseentry (fentryid, fid, fseq, frule) VALUES
    (150024, 150021, 1, 150012), (150025, 150021, 2, 150011), (150026, 150023, 1, 150013);
INSERT INTO t_eb_rulecaseexecrange (fid, fcase, fexecrange) VALUES
    (150031, 150021, '{"Entity":[{"number":"E01","range":"50"}]}');
INSERT INTO t_eb_ruleexeclog (fid, fmodel, fname, fstatus) VALUES (150041, 1, 'RC1-收入计算', '1');
INSERT INTO t_olap_cell (fcube, fkey, fvalue) VALUES
    ('C21', 'Account:A0101|AuditTrail:EntityInput|BudgetPeriod:FY2026.M01|ChangeType:CurrentPeriod|Currency:CNY|DataType:Budget|Entity:E0101|Metric:Money|Product:P01|Version:V1', 100),
    ('C21', 'Account:A0101|AuditTrail:EntityInput|BudgetPeriod:FY2026.M01|ChangeType:CurrentPeriod|Currency:CNY|DataType:Budget|Entity:E0102|Metric:Money|Product:P01|Version:V1', 40);
