-- The shared test seed: one small model with what the jobs read.
INSERT INTO t_meta_bizapp (fid, fnumber) VALUES ('APP_BGMD', 'bgmd');
-- user 1 may export model 1 through the cube API; user 2 holds nothing
INSERT INTO t_perm_userpermdetail (fid, fuserid, fdimtype, fdimid, fbizappid, fentitytypeid, fpermitemid)
    VALUES ('P1', 1, 'epm_model', 1, 'APP_BGMD', 'eb_cubeexport', 'PERM_EXPORT');

INSERT INTO t_eb_model (fid, fnumber, fshownumber, fname, freporttype) VALUES (1, 'M1', 'M1', '预算体系', '7');
INSERT INTO t_eb_model_l (fpkid, fid, flocaleid, fname) VALUES ('ML1', 1, 'zh_CN', '预算体系');
INSERT INTO t_eb_dataset (fid, fnumber, fname, fmodelid) VALUES (21, 'DS1', '数据集一', 1);

-- The core model M1 (ids under 10000; each topic's own rows take ids from a block of 10000 of their own):
-- ten dimensions, members under each, an Entity view, a business model and its data set.
INSERT INTO t_sec_user (fid, fnumber, fname) VALUES (1, 'administrator', '管理员'), (2, 'guest', '访客');
INSERT INTO t_eb_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fissysdimension, fdseq) VALUES
    (101, 'Entity', '组织', 'ENT', 1, 'epm_entitymembertree', '1', 1),
    (102, 'Account', '科目', 'ACC', 1, 'epm_accountmembertree', '1', 2),
    (103, 'BudgetPeriod', '预算期间', 'BP', 1, 'epm_bperiodmembertree', '1', 3),
    (104, 'Version', '版本', 'VER', 1, 'epm_versionmembertree', '1', 4),
    (105, 'DataType', '数据类型', 'DT', 1, 'epm_datatypemembertree', '1', 5),
    (106, 'ChangeType', '变动类型', 'CT', 1, 'epm_changetypemembertree', '1', 6),
    (107, 'AuditTrail', '审计线索', 'AT', 1, 'epm_audittrialmembertree', '1', 7),
    (108, 'Currency', '币种', 'CUR', 1, 'epm_currencymembertree', '1', 8),
    (109, 'Metric', '度量', 'MET', 1, 'epm_measuremembertree', '1', 9),
    (110, 'Product', '产品', 'PRD', 1, 'epm_userdefinedmembertree', '0', 10);
INSERT INTO t_eb_structofent (fid, fnumber, fshownumber, flongnumber, fparentid, flevel, fisleaf, fdseq, fmodelid, fdimensionid) VALUES
    (1001, 'Entity', 'Entity', 'Entity', 0, 1, '0', 1, 1, 101),
    (1002, 'E01', 'E01', 'Entity!E01', 1001, 2, '0', 2, 1, 101),
    (1003, 'E0101', 'E0101', 'Entity!E01!E0101', 1002, 3, '1', 3, 1, 101),
    (1004, 'E0102', 'E0102', 'Entity!E01!E0102', 1002, 3, '1', 4, 1, 101),
    (1005, 'E02', 'E02', 'Entity!E02', 1001, 2, '1', 5, 1, 101);
INSERT INTO t_eb_structofent_l (fpkid, fid, flocaleid, fname) VALUES
    ('L1001', 1001, 'zh_CN', '组织'),
    ('L1002', 1002, 'zh_CN', '华东'),
    ('L1003', 1003, 'zh_CN', '上海'),
    ('L1004', 1004, 'zh_CN', '杭州'),
    ('L1005', 1005, 'zh_CN', '华北');
INSERT INTO t_eb_structofaccount (fid, fnumber, fshownumber, flongnumber, fparentid, flevel, fisleaf, fdseq, fmodelid, fdimensionid) VALUES
    (1101, 'Account', 'Account', 'Account', 0, 1, '0', 1, 1, 102),
    (1102, 'A01', 'A01', 'Account!A01', 1101, 2, '0', 2, 1, 102),
    (1103, 'A0101', 'A0101', 'Account!A01!A0101', 1102, 3, '1', 3, 1, 102),
    (1104, 'A0102', 'A0102', 'Account!A01!A0102', 1102, 3, '1', 4, 1, 102),
    (1105, 'A02', 'A02', 'Account!A02', 1101, 2, '1', 5, 1, 102);
INSERT INTO t_eb_structofaccount_l (fpkid, fid, flocaleid, fname) VALUES
    ('L1101', 1101, 'zh_CN', '科目'),
    ('L1102', 1102, 'zh_CN', '收入'),
    ('L1103', 1103, 'zh_CN', '产品收入'),
    ('L1104', 1104, 'zh_CN', '服务收入'),
    ('L1105', 1105, 'zh_CN', '费用');
INSERT INTO t_eb_structofbperiod (fid, fnumber, fshownumber, flongnumber, fparentid, flevel, fisleaf, fdseq, fmodelid, fdimensionid) VALUES
    (1201, 'BudgetPeriod', 'BudgetPeriod', 'BudgetPeriod', 0, 1, '0', 1, 1, 103),
    (1202, 'FY2026', 'FY2026', 'BudgetPeriod!FY2026', 1201, 2, '0', 2, 1, 103),
    (1203, 'FY2026.Q1', 'FY2026.Q1', 'BudgetPeriod!FY2026!FY2026.Q1', 1202, 3, '0', 3, 1, 103),
    (1204, 'FY2026.M01', 'FY2026.M01', 'BudgetPeriod!FY2026!FY2026.Q1!FY2026.M01', 1203, 4, '1', 4, 1, 103),
    (1205, 'FY2026.M02', 'FY2026.M02', 'BudgetPeriod!FY2026!FY2026.Q1!FY2026.M02', 1203, 4, '1', 5, 1, 103),
    (1206, 'FY2026.M03', 'FY2026.M03', 'BudgetPeriod!FY2026!FY2026.Q1!FY2026.M03', 1203, 4, '1', 6, 1, 103);
INSERT INTO t_eb_structofbperiod_l (fpkid, fid, flocaleid, fname) VALUES
    ('L1201', 1201, 'zh_CN', '预算期间'),
    ('L1202', 1202, 'zh_CN', '2026年'),
    ('L1203', 1203, 'zh_CN', '2026年1季度'),
    ('L1204', 1204, 'zh_CN', '2026年1期'),
    ('L1205', 1205, 'zh_CN', '2026年2期'),
    ('L1206', 1206, 'zh_CN', '2026年3期');
INSERT INTO t_eb_structofversion (fid, fnumber, fshownumber, flongnumber, fparentid, flevel, fisleaf, fdseq, fmodelid, fdimensionid) VALUES
    (1301, 'Version', 'Version', 'Version', 0, 1, '0', 1, 1, 104),
    (1302, 'V1', 'V1', 'Version!V1', 1301, 2, '1', 2, 1, 104),
    (1303, 'V2', 'V2', 'Version!V2', 1301, 2, '1', 3, 1, 104);
INSERT INTO t_eb_structofversion_l (fpkid, fid, flocaleid, fname) VALUES
    ('L1301', 1301, 'zh_CN', '版本'),
    ('L1302', 1302, 'zh_CN', '预算版'),
    ('L1303', 1303, 'zh_CN', '调整版');
INSERT INTO t_eb_structofdatetype (fid, fnumber, fshownumber, flongnumber, fparentid, flevel, fisleaf, fdseq, fmodelid, fdimensionid) VALUES
    (1401, 'DataType', 'DataType', 'DataType', 0, 1, '0', 1, 1, 105),
    (1402, 'Budget', 'Budget', 'DataType!Budget', 1401, 2, '1', 2, 1, 105),
    (1403, 'Actual', 'Actual', 'DataType!Actual', 1401, 2, '1', 3, 1, 105);
INSERT INTO t_eb_structofdatetype_l (fpkid, fid, flocaleid, fname) VALUES
    ('L1401', 1401, 'zh_CN', '数据类型'),
    ('L1402', 1402, 'zh_CN', '预算数'),
    ('L1403', 1403, 'zh_CN', '实际数');
INSERT INTO t_eb_structofchangetype (fid, fnumber, fshownumber, flongnumber, fparentid, flevel, fisleaf, fdseq, fmodelid, fdimensionid) VALUES
    (1501, 'ChangeType', 'ChangeType', 'ChangeType', 0, 1, '0', 1, 1, 106),
    (1502, 'CurrentPeriod', 'CurrentPeriod', 'ChangeType!CurrentPeriod', 1501, 2, '1', 2, 1, 106),
    (1503, 'EndingBalance', 'EndingBalance', 'ChangeType!EndingBalance', 1501, 2, '1', 3, 1, 106);
INSERT INTO t_eb_structofchangetype_l (fpkid, fid, flocaleid, fname) VALUES
    ('L1501', 1501, 'zh_CN', '变动类型'),
    ('L1502', 1502, 'zh_CN', '本期'),
    ('L1503', 1503, 'zh_CN', '期末');
INSERT INTO t_eb_structofaudittrail (fid, fnumber, fshownumber, flongnumber, fparentid, flevel, fisleaf, fdseq, fmodelid, fdimensionid) VALUES
    (1601, 'AuditTrail', 'AuditTrail', 'AuditTrail', 0, 1, '0', 1, 1, 107),
    (1602, 'EntityInput', 'EntityInput', 'AuditTrail!EntityInput', 1601, 2, '1', 2, 1, 107);
INSERT INTO t_eb_structofaudittrail_l (fpkid, fid, flocaleid, fname) VALUES
    ('L1601', 1601, 'zh_CN', '审计线索'),
    ('L1602', 1602, 'zh_CN', '组织录入');
INSERT INTO t_eb_structofcurrency (fid, fnumber, fshownumber, flongnumber, fparentid, flevel, fisleaf, fdseq, fmodelid, fdimensionid) VALUES
    (1701, 'Currency', 'Currency', 'Currency', 0, 1, '0', 1, 1, 108),
    (1702, 'CNY', 'CNY', 'Currency!CNY', 1701, 2, '1', 2, 1, 108),
    (1703, 'USD', 'USD', 'Currency!USD', 1701, 2, '1', 3, 1, 108);
INSERT INTO t_eb_structofcurrency_l (fpkid, fid, flocaleid, fname) VALUES
    ('L1701', 1701, 'zh_CN', '币种'),
    ('L1702', 1702, 'zh_CN', '人民币'),
    ('L1703', 1703, 'zh_CN', '美元');
INSERT INTO t_eb_structofmetric (fid, fnumber, fshownumber, flongnumber, fparentid, flevel, fisleaf, fdseq, fmodelid, fdimensionid) VALUES
    (1801, 'Metric', 'Metric', 'Metric', 0, 1, '0', 1, 1, 109),
    (1802, 'Money', 'Money', 'Metric!Money', 1801, 2, '1', 2, 1, 109),
    (1803, 'Quantity', 'Quantity', 'Metric!Quantity', 1801, 2, '1', 3, 1, 109);
INSERT INTO t_eb_structofmetric_l (fpkid, fid, flocaleid, fname) VALUES
    ('L1801', 1801, 'zh_CN', '度量'),
    ('L1802', 1802, 'zh_CN', '金额'),
    ('L1803', 1803, 'zh_CN', '数量');
INSERT INTO t_eb_structofdefined (fid, fnumber, fshownumber, flongnumber, fparentid, flevel, fisleaf, fdseq, fmodelid, fdimensionid) VALUES
    (1901, 'Product', 'Product', 'Product', 0, 1, '0', 1, 1, 110),
    (1902, 'P01', 'P01', 'Product!P01', 1901, 2, '1', 2, 1, 110),
    (1903, 'P02', 'P02', 'Product!P02', 1901, 2, '1', 3, 1, 110);
INSERT INTO t_eb_structofdefined_l (fpkid, fid, flocaleid, fname) VALUES
    ('L1901', 1901, 'zh_CN', '产品'),
    ('L1902', 1902, 'zh_CN', '产品一'),
    ('L1903', 1903, 'zh_CN', '产品二');
UPDATE t_eb_structofent SET fcurrencyid = 1702 WHERE fid > 1001;
UPDATE t_eb_structofaccount SET fdatatype = '1', fdatasetid = 21 WHERE fid > 1101;
UPDATE t_eb_structofmetric SET fdatatype = '1', fdecimalnum = 2 WHERE fid = 1802;
UPDATE t_eb_structofmetric SET fdatatype = '2', fdecimalnum = 0 WHERE fid = 1803;
-- the Entity view EV1 holds E01 and its children under the view's own root
INSERT INTO t_eb_viewgroup (fid, fnumber, fname, fmodelid, fdimensionid) VALUES (2101, 'VG1', '管理视图组', 1, 101);
INSERT INTO t_eb_dimensionview (fid, fnumber, fname, fmodelid, fdimensionid, fviewgroupid, fsource, fisdefault)
    VALUES (2001, 'EV1', '管理视图', 1, 101, 2101, '1', '1');
INSERT INTO t_eb_viewmember (fid, fviewid, fmemberid, fmodelid, fdimensionid, fnumber, fname, fshownumber, flongnumber,
    fparentid, flevel, fisleaf, fdseq) VALUES
    (2011, 2001, 1001, 1, 101, 'Entity', '组织', 'Entity', 'Entity', 0, 1, '0', 1),
    (2012, 2001, 1002, 1, 101, 'E01', '华东', 'E01', 'Entity!E01', 2011, 2, '0', 2),
    (2013, 2001, 1003, 1, 101, 'E0101', '上海', 'E0101', 'Entity!E01!E0101', 2012, 3, '1', 3),
    (2014, 2001, 1004, 1, 101, 'E0102', '杭州', 'E0102', 'Entity!E01!E0102', 2012, 3, '1', 4);
INSERT INTO t_eb_businessmodel (fid, fnumber, fname, fmodelid) VALUES (31, 'BM1', '预算业务模型', 1);
INSERT INTO t_eb_viewentry (fentryid, fid, fseq, fdimensionid, fviewid) VALUES
    (3101, 31, 1, 101, 2001), (3102, 31, 2, 102, 0), (3103, 31, 3, 103, 0), (3104, 31, 4, 104, 0), (3105, 31, 5, 105, 0),
    (3106, 31, 6, 106, 0), (3107, 31, 7, 107, 0), (3108, 31, 8, 108, 0), (3109, 31, 9, 109, 0), (3110, 31, 10, 110, 0);
UPDATE t_eb_dataset SET fbusinessmodelid = 31 WHERE fid = 21;
INSERT INTO t_eb_datasetdim (fentryid, fid, fseq, fdimensionid) VALUES
    (2201, 21, 1, 101), (2202, 21, 2, 102), (2203, 21, 3, 103), (2204, 21, 4, 104), (2205, 21, 5, 105),
    (2206, 21, 6, 106), (2207, 21, 7, 107), (2208, 21, 8, 108), (2209, 21, 9, 109), (2210, 21, 10, 110);

-- templates 11 and 12 have a dimension relation and no relation row, 13 has its row, 14 has no relation
INSERT INTO t_eb_template (fid, fnumber, fname, fmodelid, fdimrelationid)
    VALUES (11, 'T1', '收入表', 1, 501), (12, 'T2', '费用表', 1, 502), (13, 'T3', '利润表', 1, 503), (14, 'T4', '空表', 1, 0);
INSERT INTO t_eb_templaterelation (fpkid, fid, fbasedataid) VALUES (900, 13, 503);

-- upgrade services, part 1
-- tasks: 30001 (model 1) handed to E01 and E0101 of view EV1 (E0101 already has its root record),
-- 30002 has no model, 30014 is not saved; 30201 has two pre-tasks, 30202 one with no id
INSERT INTO t_eb_task (fid, fmodelid) VALUES (30001, 1), (30002, 0), (30201, 1), (30202, 1);
INSERT INTO t_eb_taskdistorg (fid, ftask, forgid, forgviewid, fexecutorid, ftaskstatus, fcreaterid, fcreatedate) VALUES
    (30011, 30001, 1002, 2001, 1, '1', 2, '2026-01-05 10:00:00'), (30012, 30001, 1003, 2001, 2, '1', 2, NULL),
    (30013, 30002, 1002, 2001, 1, '1', 2, NULL), (30014, 30001, 1005, 2001, 1, '0', 2, NULL);
INSERT INTO t_eb_tasksupervisor (fpkid, fid, fsupervisor) VALUES (30021, 30011, 2), (30022, 30011, 1), (30023, 30014, 2);
INSERT INTO t_eb_taskdecompose (fid, ftask, forg, forgviewid, fmodel, fparentdecompose) VALUES (30031, 30001, 1003, 2001, 1, 0);
INSERT INTO t_eb_tasksave (fid, fexecutorid) VALUES (30101, 1), (30102, 0), (30103, NULL);
INSERT INTO t_eb_taskrely (fpkid, fid, fbasedataid) VALUES (30211, 30201, 30001), (30212, 30201, 30202), (30213, 30202, 0);
-- version copy by org (type '1') of BM1: 30301 has no entities yet, 30302 has one; 30303 is of type '2';
-- 30304 has no entity number
INSERT INTO t_eb_versioncopyrecord (fid, fmodelid, fbusinessmodel, fentitynum, fschemetype, forgview) VALUES
    (30301, 1, 31, 'E0101', '1', 0), (30302, 1, 31, 'E02', '1', 2001), (30303, 1, 31, 'E02', '2', 0), (30304, 1, 31, '', '1', NULL);
INSERT INTO t_eb_copyrecordentity (fentryid, fid, fseq, fentity) VALUES (30311, 30302, 0, 1005);
INSERT INTO t_eb_versioncopyscheme (fid, fschemename, fmodel, fbusinessmodel, fschemetype, forgview) VALUES
    (30321, 'S1', 1, 31, '1', NULL), (30322, 'S2', 1, 31, '1', 9999), (30323, 'S3', 1, 31, '2', 0);
-- approval bills: 30401 normal, 30402 split from 30401, 30404 from a bill that is gone
INSERT INTO t_eb_approvebill (fid, fparentbillid) VALUES (30401, 0), (30402, 30401), (30403, NULL), (30404, 30499);
-- adjust details: only 30511 and 30514 (final and budget 0, an adjustment) need repair
INSERT INTO t_eb_adjustbill (fid) VALUES (30501);
INSERT INTO t_eb_adjdetail (fentryid, fid, fbudgetdata, fadjustdata, ffinaldata) VALUES
    (30511, 30501, 0, 500, 0), (30512, 30501, 100, 50, 0), (30513, 30501, 0, 0, 0), (30514, 30501, 0, -20, 0);

-- report submission
-- report schemes of model 1 over BM1 and the Entity view EV1: RS1 is assigned for FY2026, Budget and V1, RS2 is not;
-- the reports of E0101 under that assignment: T1 and T2 being prepared, T3 submitted already
INSERT INTO t_eb_rptscheme (fid, fnumber, fname, fmodel, fbizrange, forgview, fstatus) VALUES
    (140001, 'RS1', '年度预算方案', 1, 31, 2001, '1'), (140002, 'RS2', '滚动预算方案', 1, 31, 2001, '1');
INSERT INTO t_eb_schemeassign (fid, fmodel, fscheme, fyear, fdatatype, fversion) VALUES (140011, 1, 140001, 1202, 1402, 1302);
INSERT INTO t_eb_reportprocess (fid, fbillno, fschemeassign, fmodel, ftemplate, fentity, fperiod, fdatatype, fversion, fstatus)
    VALUES (140021, 'RP-0001', 140011, 1, 11, 1003, 1202, 1402, 1302, 'A'), (140022, 'RP-0002', 140011, 1, 12, 1003, 1202, 1402, 1302, 'A'),
    (140023, 'RP-0003', 140011, 1, 13, 1003, 1202, 1402, 1302, 'B');
-- member open API, the query side
-- the Entity property Region with the value East, which E01 takes
INSERT INTO t_eb_customproperty (fid, fnumber, fname, fmodelid, fdimensionid) VALUES (60101, 'Region', '区域', 1, 101);
INSERT INTO t_eb_custompropertyvalue (fid, fnumber, fname, fpropertyid, fdseq) VALUES (60111, 'East', '东部', 60101, 1);
INSERT INTO t_eb_memberpropvalue (fid, fmodelid, fdimensionid, fmemberid, fpropertyid, fpropvalueid)
    VALUES (60121, 1, 101, 1002, 60101, 60111);

-- member open API, the write side
-- user 1 may modify the members of model 1
INSERT INTO t_perm_userpermdetail (fid, fuserid, fdimtype, fdimid, fbizappid, fentitytypeid, fpermitemid)
    VALUES ('P70001', 1, 'epm_model', 1, 'APP_BGMD', 'epm_dimension', '4715a0df000000ac');

-- ChatBI assistant APIs
-- the structure of T1: page Entity E01 (in the view EV1), Version V1, DataType Budget; row A01 with all below it;
-- column the months of FY2026.Q1
INSERT INTO t_eb_templatemember (fentryid, fid, fseq, farea, fdimensionid, fviewid, fmemberid, frange) VALUES
    (180001, 11, 1, 'page', 101, 2001, 1002, 10), (180002, 11, 2, 'page', 104, 0, 1302, 10), (180003, 11, 3, 'page', 105, 0, 1402, 10),
    (180004, 11, 4, 'row', 102, 0, 1102, 40), (180005, 11, 5, 'col', 103, 0, 1203, 20);
-- member permissions
-- user 1 may import member permissions of model 1 (app bgbd); the user group G1
INSERT INTO t_meta_bizapp (fid, fnumber) VALUES ('APP_BGBD', 'bgbd');
INSERT INTO t_perm_userpermdetail (fid, fuserid, fdimtype, fdimid, fbizappid, fentitytypeid, fpermitemid)
    VALUES ('P90001', 1, 'epm_model', 1, 'APP_BGBD', 'eb_dimmembdataperm', '47156aff000000ac');
INSERT INTO t_sec_usergroup (fid, fnumber, fname) VALUES (90002, 'G1', '预算组');
-- ChatBI controller: forecasting, canvases
-- canvas CV1 of model 1 with its base box and a box with the sandbox 200021 over DS1; a factor (A01 with all
-- below it) and a target (A0101, the leaves of E01) of DS1
INSERT INTO t_eb_analysiscanvas (fid, fnumber, fname, fmodel) VALUES (200001, 'CV1', '收入分析', 1), (200002, 'CV2', '其他', 2);
INSERT INTO t_eb_analysiscanvas_box (fid, fcanvasid, fname, ftype, fbseq) VALUES (200011, 200001, '基准', 'base', 1),
    (200012, 200001, '乐观', 'sandbox', 2);
INSERT INTO t_eb_analysiscanvas_sandbox (fid, fboxid, fmodel, fdataset) VALUES (200021, 200012, 1, 21);
INSERT INTO t_eb_predictfactor (fid, fnumber, fname, fmodel, fdataset, fdimmembers)
    VALUES (200031, 'F1', '收入', 1, 21, '{"Account":[{"number":"A01","range":40}]}');
INSERT INTO t_eb_predicttarget (fid, fnumber, fname, fmodel, fdataset, fdimmembers)
    VALUES (200041, 'G1', '产品收入', 1, 21, '{"Account":[{"number":"A0101"}],"Entity":[{"number":"E01","range":50}]}');
-- ChatBI controller: report export
-- T1 is assigned to E0101 under the report scheme RS1
INSERT INTO t_eb_templateorg (fid, ftemplate, forg, fscheme) VALUES (210001, 11, 1003, 140001);
