-- adjustment bills of model 1 (an expense model; report type '8' makes it an overall one). The
-- AuditTrail members of passed adjustments and of occupations; the budget-control setting: reductions of
-- submitted adjust bills occupy, passed ones go to AdjustInput; user 1 may save, submit, unsubmit, audit
-- and delete adjust bills (redistribution ones too in bgm); E01 is a legal company; budgets of 1000 on E0101 and 500
-- on E0102 for A0101, FY2026.M01, P01.
INSERT INTO t_eb_structofaudittrail (fid, fnumber, fshownumber, flongnumber, fparentid, flevel, fisleaf, fdseq, fmodelid, fdimensionid)
    VALUES (120001, 'AdjustInput', 'AdjustInput', 'AuditTrail!AdjustInput', 1601, 2, '1', 3, 1, 107),
    (120002, 'BudgetOccupation', 'BudgetOccupation', 'AuditTrail!BudgetOccupation', 1601, 2, '1', 4, 1, 107);
INSERT INTO t_eb_structofaudittrail_l (fpkid, fid, flocaleid, fname)
    VALUES ('L120001', 120001, 'zh_CN', '调整录入'), ('L120002', 120002, 'zh_CN', '在途占用预算');
INSERT INTO t_eb_param_tree (fid, fcode) VALUES (120011, 'budgetcontrol');
INSERT INTO t_eb_param_setting (fid, fnodeid, fmodelid, fparams)
    VALUES (120012, 120011, 1, '{"reduce_adjust":true,"audittrail_adjust":"AdjustInput"}');
INSERT INTO t_meta_bizapp (fid, fnumber) VALUES ('120021', 'eb'), ('120022', 'bgm');
INSERT INTO t_perm_userpermdetail (fid, fuserid, fdimtype, fdimid, fbizappid, fentitytypeid, fpermitemid) VALUES
    ('120031', 1, 'epm_model', 1, '120021', 'eb_adjustbill', 'adjustbill_save'),
    ('120032', 1, 'epm_model', 1, '120021', 'eb_adjustbill', '804f6478000000ac'),
    ('120033', 1, 'epm_model', 1, '120021', 'eb_adjustbill', '80513207000000ac'),
    ('120034', 1, 'epm_model', 1, '120021', 'eb_adjustbill', 'adjustbill_audit'),
    ('120035', 1, 'epm_model', 1, '120021', 'eb_adjustbill', '4715e1f1000000ac');
INSERT INTO t_perm_userpermdetail (fid, fuserid, fdimtype, fdimid, fbizappid, fentitytypeid, fpermitemid)
    SELECT CONCAT('B', fid), 1, 'epm_model', 1, '120022', 'bgm_adjustbill', fpermitemid FROM t_perm_userpermdetail WHERE fbizappid = '120021'
    UNION ALL SELECT CONCAT('C', fid), 1, 'epm_model', 1, '120022', 'bgm_adjpstbill', fpermitemid FROM t_perm_userpermdetail WHERE fbizappid = '120021';
UPDATE t_eb_structofent SET fislegalcompany = '1' WHERE fid = 1002;
INSERT INTO t_olap_cell (fcube, fkey, fvalue) VALUES
    ('C21', 'Account:A0101|AuditTrail:EntityInput|BudgetPeriod:FY2026.M01|ChangeType:CurrentPeriod|Currency:CNY|DataType:Budget|Entity:E0101|Metric:Money|Product:P01|Version:V1', 1000),
    ('C21', 'Account:A0101|AuditTrail:EntityInput|BudgetPeriod:FY2026.M01|ChangeType:CurrentPeriod|Currency:CNY|DataType:Budget|Entity:E0102|Metric:Money|Product:P01|Version:V1', 500);
