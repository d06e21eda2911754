-- The shared test seed: one small model with what the jobs read.
INSERT INTO t_meta_bizapp (fid, fnumber) VALUES ('APP_BGMD', 'bgmd');
-- user 1 may export model 1 through the cube API; user 2 holds nothing
INSERT INTO t_perm_userpermdetail (fid, fuserid, fdimtype, fdimid, fbizappid, fentitytypeid, fpermitemid)
    VALUES ('P1', 1, 'epm_model', 1, 'APP_BGMD', 'eb_cubeexport', 'PERM_EXPORT');

INSERT INTO t_eb_model (fid, fnumber, fshownumber, fname, freporttype) VALUES (1, 'M1', 'M1', '预算体系', '7');
INSERT INTO t_eb_model_l (fpkid, fid, flocaleid, fname) VALUES ('ML1', 1, 'zh_CN', '预算体系');
INSERT INTO t_eb_dataset (fid, fnumber, fname, fmodelid) VALUES (21, 'DS1', '数据集一', 1);

-- templates 11 and 12 have a dimension relation and no relation row, 13 has its row, 14 has no relation
INSERT INTO t_eb_template (fid, fnumber, fname, fmodelid, fdimrelationid)
    VALUES (11, 'T1', '收入表', 1, 501), (12, 'T2', '费用表', 1, 502), (13, 'T3', '利润表', 1, 503), (14, 'T4', '空表', 1, 0);
INSERT INTO t_eb_templaterelation (fpkid, fid, fbasedataid) VALUES (900, 13, 503);
