-- The application's schema: the tables of every entity and raw SQL job, in their plainest form.
-- It runs when the database is first opened, so each statement is idempotent.
-- Entity mapping for the platform's ORM: a table comment names the entity ("epm_model") or the
-- entry ("bill.entryname") it holds; a column comment names the field and, after "->", the entity a
-- reference points to. Defaults: entity x in table t_x, field y in column fy; fid is the id.
CREATE SEQUENCE IF NOT EXISTS seq_eb_id START WITH 1000000;

-- Platform: apps and function permissions
CREATE TABLE IF NOT EXISTS t_meta_bizapp (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_perm_userpermdetail (fid VARCHAR(36) PRIMARY KEY, fuserid BIGINT, fdimtype VARCHAR(50),
    fdimid BIGINT, fbizappid VARCHAR(36), fentitytypeid VARCHAR(80), fpermitemid VARCHAR(36));

-- Models and data sets
CREATE TABLE IF NOT EXISTS t_eb_model (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fshownumber VARCHAR(50),
    fname VARCHAR(255), fdescription VARCHAR(255), fcreatorid BIGINT, fcreatetime TIMESTAMP, fmodifierid BIGINT,
    fmodifytime TIMESTAMP, fstatus CHAR(1) DEFAULT 'C', fenable CHAR(1) DEFAULT '1', freporttype VARCHAR(10),
    fdatasource VARCHAR(50));
COMMENT ON TABLE t_eb_model IS 'epm_model';
CREATE TABLE IF NOT EXISTS t_eb_model_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10),
    fname VARCHAR(255), fdescription VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_eb_dataset (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(255),
    fmodelid BIGINT, fbusinessmodelid BIGINT, fmodifytime TIMESTAMP, fdescription VARCHAR(255));
COMMENT ON COLUMN t_eb_dataset.fmodelid IS 'model->epm_model';
COMMENT ON COLUMN t_eb_dataset.fbusinessmodelid IS 'businessmodel->eb_businessmodel';

-- Platform: users
CREATE TABLE IF NOT EXISTS t_sec_user (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(255),
    fenable CHAR(1) DEFAULT '1');
COMMENT ON TABLE t_sec_user IS 'bos_user';

-- Dimensions, views, business models and data sets of a model
CREATE TABLE IF NOT EXISTS t_eb_dimension (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(255),
    fshortnumber VARCHAR(10), fmodelid BIGINT, fmembermodel VARCHAR(50), fissysdimension CHAR(1) DEFAULT '1',
    fdseq INT, fenable CHAR(1) DEFAULT '1', fdescription VARCHAR(255), fmodifytime TIMESTAMP);
COMMENT ON TABLE t_eb_dimension IS 'epm_dimension';
COMMENT ON COLUMN t_eb_dimension.fmodelid IS 'model->epm_model';
CREATE TABLE IF NOT EXISTS t_eb_viewgroup (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(255),
    fmodelid BIGINT, fdimensionid BIGINT);
COMMENT ON COLUMN t_eb_viewgroup.fmodelid IS 'model->epm_model';
COMMENT ON COLUMN t_eb_viewgroup.fdimensionid IS 'dimension->epm_dimension';
-- fsource '1': a view made from the dimension itself
CREATE TABLE IF NOT EXISTS t_eb_dimensionview (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(255),
    fmodelid BIGINT, fdimensionid BIGINT, fviewgroupid BIGINT, fsource CHAR(1) DEFAULT '1',
    fisdefault CHAR(1) DEFAULT '0', fmodifytime TIMESTAMP, fdseq INT);
COMMENT ON COLUMN t_eb_dimensionview.fmodelid IS 'model->epm_model';
COMMENT ON COLUMN t_eb_dimensionview.fdimensionid IS 'dimension->epm_dimension';
COMMENT ON COLUMN t_eb_dimensionview.fviewgroupid IS 'viewgroup->eb_viewgroup';
-- fmergernode '1': a merge node of an entity view
CREATE TABLE IF NOT EXISTS t_eb_viewmember (fid BIGINT PRIMARY KEY, fviewid BIGINT, fmemberid BIGINT,
    fmodelid BIGINT, fdimensionid BIGINT, fnumber VARCHAR(80), fname VARCHAR(255), fsimplename VARCHAR(255),
    fshownumber VARCHAR(80), flongnumber VARCHAR(500), fparentid BIGINT, flevel INT, fisleaf CHAR(1) DEFAULT '1',
    fdseq INT, fenable CHAR(1) DEFAULT '1', fmodifytime TIMESTAMP, fmergernode CHAR(1) DEFAULT '0');
COMMENT ON COLUMN t_eb_viewmember.fviewid IS 'view->eb_dimensionview';
COMMENT ON COLUMN t_eb_viewmember.fmemberid IS 'memberid';
COMMENT ON COLUMN t_eb_viewmember.fmodelid IS 'model->epm_model';
COMMENT ON COLUMN t_eb_viewmember.fdimensionid IS 'dimension->epm_dimension';
COMMENT ON COLUMN t_eb_viewmember.fparentid IS 'parent->eb_viewmember';
CREATE TABLE IF NOT EXISTS t_eb_businessmodel (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(255),
    fmodelid BIGINT, fdescription VARCHAR(255), fmodifytime TIMESTAMP);
COMMENT ON COLUMN t_eb_businessmodel.fmodelid IS 'model->epm_model';
-- the dimensions of a business model, each with the view it uses (0: the dimension itself)
CREATE TABLE IF NOT EXISTS t_eb_viewentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fdimensionid BIGINT,
    fviewid BIGINT DEFAULT 0);
COMMENT ON TABLE t_eb_viewentry IS 'eb_businessmodel.viewentry';
COMMENT ON COLUMN t_eb_viewentry.fdimensionid IS 'dimension->epm_dimension';
COMMENT ON COLUMN t_eb_viewentry.fviewid IS 'view';
-- the dimensions of a data set
CREATE TABLE IF NOT EXISTS t_eb_datasetdim (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fdimensionid BIGINT);
COMMENT ON TABLE t_eb_datasetdim IS 'eb_dataset.dimentry';
COMMENT ON COLUMN t_eb_datasetdim.fdimensionid IS 'dimension->epm_dimension';

-- Members, one table per system dimension and one for the custom dimensions; names in the "_l" tables
-- Entity (fislegalcompany '1': a legal company)
CREATE TABLE IF NOT EXISTS t_eb_structofent (fid BIGINT PRIMARY KEY, fmasterid BIGINT, fnumber VARCHAR(80),
    fshownumber VARCHAR(80), flongnumber VARCHAR(500), fparentid BIGINT, flevel INT, fisleaf CHAR(1) DEFAULT '1',
    fseq INT, fdseq INT, fenable CHAR(1) DEFAULT '1', fstatus CHAR(1) DEFAULT 'C', faggoprt CHAR(1) DEFAULT '1',
    fmembersource CHAR(1) DEFAULT '1', fcurrencyid BIGINT, fmodelid BIGINT, fdimensionid BIGINT,
    fcreatorid BIGINT, fmodifierid BIGINT, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP,
    fislegalcompany CHAR(1) DEFAULT '0');
COMMENT ON TABLE t_eb_structofent IS 'epm_entitymembertree';
COMMENT ON COLUMN t_eb_structofent.fcurrencyid IS 'currency->epm_currencymembertree';
COMMENT ON COLUMN t_eb_structofent.fparentid IS 'parent->epm_entitymembertree';
COMMENT ON COLUMN t_eb_structofent.fmodelid IS 'model->epm_model';
COMMENT ON COLUMN t_eb_structofent.fdimensionid IS 'dimension->epm_dimension';
CREATE TABLE IF NOT EXISTS t_eb_structofent_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10),
    fname VARCHAR(255), fsimplename VARCHAR(255), fdescription VARCHAR(255));
-- Account
CREATE TABLE IF NOT EXISTS t_eb_structofaccount (fid BIGINT PRIMARY KEY, fmasterid BIGINT, fnumber VARCHAR(80),
    fshownumber VARCHAR(80), flongnumber VARCHAR(500), fparentid BIGINT, flevel INT, fisleaf CHAR(1) DEFAULT '1',
    fseq INT, fdseq INT, fenable CHAR(1) DEFAULT '1', fstatus CHAR(1) DEFAULT 'C', faggoprt CHAR(1) DEFAULT '1',
    fmembersource CHAR(1) DEFAULT '1', fdatatype VARCHAR(10), fdatasetid BIGINT, fmodelid BIGINT, fdimensionid BIGINT,
    fcreatorid BIGINT, fmodifierid BIGINT, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP);
COMMENT ON TABLE t_eb_structofaccount IS 'epm_accountmembertree';
COMMENT ON COLUMN t_eb_structofaccount.fdatasetid IS 'dataset->eb_dataset';
COMMENT ON COLUMN t_eb_structofaccount.fparentid IS 'parent->epm_accountmembertree';
COMMENT ON COLUMN t_eb_structofaccount.fmodelid IS 'model->epm_model';
COMMENT ON COLUMN t_eb_structofaccount.fdimensionid IS 'dimension->epm_dimension';
CREATE TABLE IF NOT EXISTS t_eb_structofaccount_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10),
    fname VARCHAR(255), fsimplename VARCHAR(255), fdescription VARCHAR(255));
-- BudgetPeriod (fstartdate, fenddate: the dates it spans)
CREATE TABLE IF NOT EXISTS t_eb_structofbperiod (fid BIGINT PRIMARY KEY, fmasterid BIGINT, fnumber VARCHAR(80),
    fshownumber VARCHAR(80), flongnumber VARCHAR(500), fparentid BIGINT, flevel INT, fisleaf CHAR(1) DEFAULT '1',
    fseq INT, fdseq INT, fenable CHAR(1) DEFAULT '1', fstatus CHAR(1) DEFAULT 'C', faggoprt CHAR(1) DEFAULT '1',
    fmembersource CHAR(1) DEFAULT '1', fmodelid BIGINT, fdimensionid BIGINT,
    fcreatorid BIGINT, fmodifierid BIGINT, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP, fstartdate TIMESTAMP,
    fenddate TIMESTAMP);
COMMENT ON TABLE t_eb_structofbperiod IS 'epm_bperiodmembertree';
COMMENT ON COLUMN t_eb_structofbperiod.fparentid IS 'parent->epm_bperiodmembertree';
COMMENT ON COLUMN t_eb_structofbperiod.fmodelid IS 'model->epm_model';
COMMENT ON COLUMN t_eb_structofbperiod.fdimensionid IS 'dimension->epm_dimension';
CREATE TABLE IF NOT EXISTS t_eb_structofbperiod_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10),
    fname VARCHAR(255), fsimplename VARCHAR(255), fdescription VARCHAR(255));
-- Version
CREATE TABLE IF NOT EXISTS t_eb_structofversion (fid BIGINT PRIMARY KEY, fmasterid BIGINT, fnumber VARCHAR(80),
    fshownumber VARCHAR(80), flongnumber VARCHAR(500), fparentid BIGINT, flevel INT, fisleaf CHAR(1) DEFAULT '1',
    fseq INT, fdseq INT, fenable CHAR(1) DEFAULT '1', fstatus CHAR(1) DEFAULT 'C', faggoprt CHAR(1) DEFAULT '1',
    fmembersource CHAR(1) DEFAULT '1', fmodelid BIGINT, fdimensionid BIGINT,
    fcreatorid BIGINT, fmodifierid BIGINT, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP);
COMMENT ON TABLE t_eb_structofversion IS 'epm_versionmembertree';
COMMENT ON COLUMN t_eb_structofversion.fparentid IS 'parent->epm_versionmembertree';
COMMENT ON COLUMN t_eb_structofversion.fmodelid IS 'model->epm_model';
COMMENT ON COLUMN t_eb_structofversion.fdimensionid IS 'dimension->epm_dimension';
CREATE TABLE IF NOT EXISTS t_eb_structofversion_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10),
    fname VARCHAR(255), fsimplename VARCHAR(255), fdescription VARCHAR(255));
-- DataType
CREATE TABLE IF NOT EXISTS t_eb_structofdatetype (fid BIGINT PRIMARY KEY, fmasterid BIGINT, fnumber VARCHAR(80),
    fshownumber VARCHAR(80), flongnumber VARCHAR(500), fparentid BIGINT, flevel INT, fisleaf CHAR(1) DEFAULT '1',
    fseq INT, fdseq INT, fenable CHAR(1) DEFAULT '1', fstatus CHAR(1) DEFAULT 'C', faggoprt CHAR(1) DEFAULT '1',
    fmembersource CHAR(1) DEFAULT '1', fmodelid BIGINT, fdimensionid BIGINT,
    fcreatorid BIGINT, fmodifierid BIGINT, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP);
COMMENT ON TABLE t_eb_structofdatetype IS 'epm_datatypemembertree';
COMMENT ON COLUMN t_eb_structofdatetype.fparentid IS 'parent->epm_datatypemembertree';
COMMENT ON COLUMN t_eb_structofdatetype.fmodelid IS 'model->epm_model';
COMMENT ON COLUMN t_eb_structofdatetype.fdimensionid IS 'dimension->epm_dimension';
CREATE TABLE IF NOT EXISTS t_eb_structofdatetype_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10),
    fname VARCHAR(255), fsimplename VARCHAR(255), fdescription VARCHAR(255));
-- ChangeType
CREATE TABLE IF NOT EXISTS t_eb_structofchangetype (fid BIGINT PRIMARY KEY, fmasterid BIGINT, fnumber VARCHAR(80),
    fshownumber VARCHAR(80), flongnumber VARCHAR(500), fparentid BIGINT, flevel INT, fisleaf CHAR(1) DEFAULT '1',
    fseq INT, fdseq INT, fenable CHAR(1) DEFAULT '1', fstatus CHAR(1) DEFAULT 'C', faggoprt CHAR(1) DEFAULT '1',
    fmembersource CHAR(1) DEFAULT '1', fviewid BIGINT, fformula VARCHAR(500), fmodelid BIGINT, fdimensionid BIGINT,
    fcreatorid BIGINT, fmodifierid BIGINT, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP);
COMMENT ON TABLE t_eb_structofchangetype IS 'epm_changetypemembertree';
COMMENT ON COLUMN t_eb_structofchangetype.fparentid IS 'parent->epm_changetypemembertree';
COMMENT ON COLUMN t_eb_structofchangetype.fmodelid IS 'model->epm_model';
COMMENT ON COLUMN t_eb_structofchangetype.fdimensionid IS 'dimension->epm_dimension';
CREATE TABLE IF NOT EXISTS t_eb_structofchangetype_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10),
    fname VARCHAR(255), fsimplename VARCHAR(255), fdescription VARCHAR(255));
-- AuditTrail
CREATE TABLE IF NOT EXISTS t_eb_structofaudittrail (fid BIGINT PRIMARY KEY, fmasterid BIGINT, fnumber VARCHAR(80),
    fshownumber VARCHAR(80), flongnumber VARCHAR(500), fparentid BIGINT, flevel INT, fisleaf CHAR(1) DEFAULT '1',
    fseq INT, fdseq INT, fenable CHAR(1) DEFAULT '1', fstatus CHAR(1) DEFAULT 'C', faggoprt CHAR(1) DEFAULT '1',
    fmembersource CHAR(1) DEFAULT '1', fmodelid BIGINT, fdimensionid BIGINT,
    fcreatorid BIGINT, fmodifierid BIGINT, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP);
COMMENT ON TABLE t_eb_structofaudittrail IS 'epm_audittrialmembertree';
COMMENT ON COLUMN t_eb_structofaudittrail.fparentid IS 'parent->epm_audittrialmembertree';
COMMENT ON COLUMN t_eb_structofaudittrail.fmodelid IS 'model->epm_model';
COMMENT ON COLUMN t_eb_structofaudittrail.fdimensionid IS 'dimension->epm_dimension';
CREATE TABLE IF NOT EXISTS t_eb_structofaudittrail_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10),
    fname VARCHAR(255), fsimplename VARCHAR(255), fdescription VARCHAR(255));
-- Currency
CREATE TABLE IF NOT EXISTS t_eb_structofcurrency (fid BIGINT PRIMARY KEY, fmasterid BIGINT, fnumber VARCHAR(80),
    fshownumber VARCHAR(80), flongnumber VARCHAR(500), fparentid BIGINT, flevel INT, fisleaf CHAR(1) DEFAULT '1',
    fseq INT, fdseq INT, fenable CHAR(1) DEFAULT '1', fstatus CHAR(1) DEFAULT 'C', faggoprt CHAR(1) DEFAULT '1',
    fmembersource CHAR(1) DEFAULT '1', fmodelid BIGINT, fdimensionid BIGINT,
    fcreatorid BIGINT, fmodifierid BIGINT, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP);
COMMENT ON TABLE t_eb_structofcurrency IS 'epm_currencymembertree';
COMMENT ON COLUMN t_eb_structofcurrency.fparentid IS 'parent->epm_currencymembertree';
COMMENT ON COLUMN t_eb_structofcurrency.fmodelid IS 'model->epm_model';
COMMENT ON COLUMN t_eb_structofcurrency.fdimensionid IS 'dimension->epm_dimension';
CREATE TABLE IF NOT EXISTS t_eb_structofcurrency_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10),
    fname VARCHAR(255), fsimplename VARCHAR(255), fdescription VARCHAR(255));
-- Metric (fnoleafstorage '1': its own data is stored rather than summed from its children)
CREATE TABLE IF NOT EXISTS t_eb_structofmetric (fid BIGINT PRIMARY KEY, fmasterid BIGINT, fnumber VARCHAR(80),
    fshownumber VARCHAR(80), flongnumber VARCHAR(500), fparentid BIGINT, flevel INT, fisleaf CHAR(1) DEFAULT '1',
    fseq INT, fdseq INT, fenable CHAR(1) DEFAULT '1', fstatus CHAR(1) DEFAULT 'C', faggoprt CHAR(1) DEFAULT '1',
    fmembersource CHAR(1) DEFAULT '1', fdatatype VARCHAR(10), fdecimalnum INT, fmodelid BIGINT, fdimensionid BIGINT,
    fcreatorid BIGINT, fmodifierid BIGINT, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP,
    fnoleafstorage CHAR(1) DEFAULT '0');
COMMENT ON TABLE t_eb_structofmetric IS 'epm_measuremembertree';
COMMENT ON COLUMN t_eb_structofmetric.fparentid IS 'parent->epm_measuremembertree';
COMMENT ON COLUMN t_eb_structofmetric.fmodelid IS 'model->epm_model';
COMMENT ON COLUMN t_eb_structofmetric.fdimensionid IS 'dimension->epm_dimension';
CREATE TABLE IF NOT EXISTS t_eb_structofmetric_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10),
    fname VARCHAR(255), fsimplename VARCHAR(255), fdescription VARCHAR(255));
-- InternalCompany
CREATE TABLE IF NOT EXISTS t_eb_structofic (fid BIGINT PRIMARY KEY, fmasterid BIGINT, fnumber VARCHAR(80),
    fshownumber VARCHAR(80), flongnumber VARCHAR(500), fparentid BIGINT, flevel INT, fisleaf CHAR(1) DEFAULT '1',
    fseq INT, fdseq INT, fenable CHAR(1) DEFAULT '1', fstatus CHAR(1) DEFAULT 'C', faggoprt CHAR(1) DEFAULT '1',
    fmembersource CHAR(1) DEFAULT '1', fmodelid BIGINT, fdimensionid BIGINT,
    fcreatorid BIGINT, fmodifierid BIGINT, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP);
COMMENT ON TABLE t_eb_structofic IS 'epm_icmembertree';
COMMENT ON COLUMN t_eb_structofic.fparentid IS 'parent->epm_icmembertree';
COMMENT ON COLUMN t_eb_structofic.fmodelid IS 'model->epm_model';
COMMENT ON COLUMN t_eb_structofic.fdimensionid IS 'dimension->epm_dimension';
CREATE TABLE IF NOT EXISTS t_eb_structofic_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10),
    fname VARCHAR(255), fsimplename VARCHAR(255), fdescription VARCHAR(255));
-- Project
CREATE TABLE IF NOT EXISTS t_eb_structofproject (fid BIGINT PRIMARY KEY, fmasterid BIGINT, fnumber VARCHAR(80),
    fshownumber VARCHAR(80), flongnumber VARCHAR(500), fparentid BIGINT, flevel INT, fisleaf CHAR(1) DEFAULT '1',
    fseq INT, fdseq INT, fenable CHAR(1) DEFAULT '1', fstatus CHAR(1) DEFAULT 'C', faggoprt CHAR(1) DEFAULT '1',
    fmembersource CHAR(1) DEFAULT '1', fmodelid BIGINT, fdimensionid BIGINT,
    fcreatorid BIGINT, fmodifierid BIGINT, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP);
COMMENT ON TABLE t_eb_structofproject IS 'epm_projectmembertree';
COMMENT ON COLUMN t_eb_structofproject.fparentid IS 'parent->epm_projectmembertree';
COMMENT ON COLUMN t_eb_structofproject.fmodelid IS 'model->epm_model';
COMMENT ON COLUMN t_eb_structofproject.fdimensionid IS 'dimension->epm_dimension';
CREATE TABLE IF NOT EXISTS t_eb_structofproject_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10),
    fname VARCHAR(255), fsimplename VARCHAR(255), fdescription VARCHAR(255));
-- custom dimensions
CREATE TABLE IF NOT EXISTS t_eb_structofdefined (fid BIGINT PRIMARY KEY, fmasterid BIGINT, fnumber VARCHAR(80),
    fshownumber VARCHAR(80), flongnumber VARCHAR(500), fparentid BIGINT, flevel INT, fisleaf CHAR(1) DEFAULT '1',
    fseq INT, fdseq INT, fenable CHAR(1) DEFAULT '1', fstatus CHAR(1) DEFAULT 'C', faggoprt CHAR(1) DEFAULT '1',
    fmembersource CHAR(1) DEFAULT '1', fmodelid BIGINT, fdimensionid BIGINT,
    fcreatorid BIGINT, fmodifierid BIGINT, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP);
COMMENT ON TABLE t_eb_structofdefined IS 'epm_userdefinedmembertree';
COMMENT ON COLUMN t_eb_structofdefined.fparentid IS 'parent->epm_userdefinedmembertree';
COMMENT ON COLUMN t_eb_structofdefined.fmodelid IS 'model->epm_model';
COMMENT ON COLUMN t_eb_structofdefined.fdimensionid IS 'dimension->epm_dimension';
CREATE TABLE IF NOT EXISTS t_eb_structofdefined_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10),
    fname VARCHAR(255), fsimplename VARCHAR(255), fdescription VARCHAR(255));

-- Templates
CREATE TABLE IF NOT EXISTS t_eb_template (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(255),
    fmodelid BIGINT, fdimrelationid BIGINT DEFAULT 0, ftemplatecatalogid BIGINT, fmodifytime TIMESTAMP);
COMMENT ON TABLE t_eb_template IS 'eb_templateentity';
COMMENT ON COLUMN t_eb_template.fmodelid IS 'model->epm_model';
CREATE TABLE IF NOT EXISTS t_eb_templaterelation (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT);

-- budget control, bill structures, warnings, currencies, permission-control dimensions
-- parameter tree nodes and the settings of a model under a node (fparams: JSON)
CREATE TABLE IF NOT EXISTS t_eb_param_tree (fid BIGINT PRIMARY KEY, fcode VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_eb_param_setting (fid BIGINT PRIMARY KEY, fnodeid BIGINT, fmodelid BIGINT,
    fparams VARCHAR(4000), fcreatedate TIMESTAMP, fmodifydate TIMESTAMP);
-- pre-occupation settings of the former version ('1': reduce)
CREATE TABLE IF NOT EXISTS t_eb_reduce_occupation (fid BIGINT PRIMARY KEY, fmodelid BIGINT,
    fbussinessmodelid BIGINT DEFAULT 0, freduceadjust CHAR(1), freduceredistribute CHAR(1));
-- bill structure types, control registrations of a bill, and its external matching values and rules
CREATE TABLE IF NOT EXISTS t_eb_structofbill (fid BIGINT PRIMARY KEY, fnumber VARCHAR(80), fparentid BIGINT,
    ffieldtable VARCHAR(80));
CREATE TABLE IF NOT EXISTS t_eb_structofbill_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10),
    fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_eb_bgcontrolbizreg (fid BIGINT PRIMARY KEY, ftype VARCHAR(20), ffieldtable VARCHAR(80),
    fisprefab CHAR(1) DEFAULT '0', fbizsystemid BIGINT, fbizunitid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_bgcontrolbizreg_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT,
    flocaleid VARCHAR(10), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_eb_conbizregdata (fid BIGINT PRIMARY KEY, fbill BIGINT, ffieldtable VARCHAR(80));
CREATE TABLE IF NOT EXISTS t_eb_conbizregentity (fentryid BIGINT PRIMARY KEY, fid BIGINT, fnumber VARCHAR(80),
    fisprefab CHAR(1) DEFAULT '0');
-- base currencies (sys route) and consolidation models (bcm route)
CREATE TABLE IF NOT EXISTS t_bd_currency (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_bcm_model (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), freporttype VARCHAR(10));
-- the dimensions under permission control of a model ('!'-joined numbers) and the member quotes (also by ids: the
-- member, the view, data set and business model it is quoted in, and the quoting resource's id)
CREATE TABLE IF NOT EXISTS t_eb_permcontroldim (fid BIGINT PRIMARY KEY, fpermcontroldim VARCHAR(1000),
    fmodelid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_member_quote (fid BIGINT PRIMARY KEY, fdimensionnumber VARCHAR(50),
    fmembernumber VARCHAR(80), fmodelnumber VARCHAR(50), fcreatedate TIMESTAMP, fcreatorid BIGINT,
    fquotenumber VARCHAR(100), fresource VARCHAR(20), fmodelid BIGINT, fdimensionid BIGINT, fmemberid BIGINT,
    fviewid BIGINT DEFAULT 0, fdatasetid BIGINT DEFAULT 0, fbizmodelid BIGINT DEFAULT 0, fresourceid BIGINT);
-- upgrade records; tasks; version-copy validation; approval and adjust bills; role permissions; planning-base models
-- the upgrades that already ran, by key
CREATE TABLE IF NOT EXISTS t_eb_updaterecord (fid BIGINT PRIMARY KEY, fkey VARCHAR(100), flog VARCHAR(4000),
    fversion VARCHAR(50), fsuccess CHAR(1) DEFAULT '1', fcreatetime TIMESTAMP);
-- budget tasks; t_eb_taskrely holds a task's pre-tasks
CREATE TABLE IF NOT EXISTS t_eb_task (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fmoniop CHAR(1) DEFAULT '0',
    fpretaskstatus CHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_eb_taskrely (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_tasksave (fid BIGINT PRIMARY KEY, fexecutorid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_tasksave_executors (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_taskprocess (fid BIGINT PRIMARY KEY, fexecutorid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_taskproces_executors (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT);
-- the orgs a task is handed to (ftaskstatus '1': saved), their executors and supervisors
CREATE TABLE IF NOT EXISTS t_eb_taskdistorg (fid BIGINT PRIMARY KEY, ftask BIGINT, forgid BIGINT, forgviewid BIGINT,
    fexecutorid BIGINT, ftaskstatus CHAR(1), fcreaterid BIGINT, fcreatedate TIMESTAMP, fmodifier BIGINT,
    fmodifydate TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_eb_taskorg_executors (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_tasksupervisor (fpkid BIGINT PRIMARY KEY, fid BIGINT, fsupervisor BIGINT);
-- the decomposition of a task over an org view (root records: fparentdecompose 0)
CREATE TABLE IF NOT EXISTS t_eb_taskdecompose (fid BIGINT PRIMARY KEY, ftask BIGINT, forg BIGINT, forgviewid BIGINT,
    fmodel BIGINT, fparentdecompose BIGINT, flongnumber VARCHAR(500), fstatus CHAR(1), fmanager BIGINT,
    fcreater BIGINT, fcreatedate TIMESTAMP, fmodifier BIGINT, fmodifydate TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_eb_taskdec_executor (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_taskdec_supervisor (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT);
-- version-copy schemes and records (fschemetype '1': by org; fstatus: CopyDataEnum index, fmsg: message or progress,
-- flasttime: heartbeat), the entities of a record
CREATE TABLE IF NOT EXISTS t_eb_versioncopyscheme (fid BIGINT PRIMARY KEY, fschemename VARCHAR(255), fmodel BIGINT,
    fbusinessmodel BIGINT, fschemetype CHAR(1), forgview BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_versioncopyrecord (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fbusinessmodel BIGINT,
    fentitynum VARCHAR(80), fschemetype CHAR(1), forgview BIGINT, fstatus CHAR(1), fmsg VARCHAR(2000),
    fschemenum VARCHAR(255), fschemename VARCHAR(255), flasttime TIMESTAMP, fcreator BIGINT, fcreatedate TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_eb_copyrecordentity (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fentityid BIGINT,
    fentity BIGINT, fcreatedate TIMESTAMP, ffailmsg VARCHAR(2000));
-- approval bills (fsplitbilltype N: normal, M: main, C: child); adjust bills and their detail rows
CREATE TABLE IF NOT EXISTS t_eb_approvebill (fid BIGINT PRIMARY KEY, fparentbillid BIGINT, fsplitbilltype CHAR(1));
CREATE TABLE IF NOT EXISTS t_eb_adjustbill (fid BIGINT PRIMARY KEY, fbillnumber VARCHAR(80), fmodel BIGINT,
    fbizmodel BIGINT, fbilltype VARCHAR(10), fbillstatus CHAR(1) DEFAULT 'A', fapplier BIGINT, fhandler BIGINT,
    faudittrail BIGINT, fdescription VARCHAR(255), fcreatedate TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_eb_adjdetail (fentryid BIGINT PRIMARY KEY, fid BIGINT, fbudgetdata DECIMAL(23, 10),
    fadjustdata DECIMAL(23, 10), ffinaldata DECIMAL(23, 10), fseq INT, fentity BIGINT, faccount BIGINT,
    fbudgetperiod BIGINT, fversion BIGINT, fdatatype BIGINT, fchangetype BIGINT, fcurrency BIGINT, fmetric BIGINT,
    finternalcompany BIGINT, fproject BIGINT, fcustomdim1 BIGINT, fcustomdim2 BIGINT, fcustomdim3 BIGINT,
    fcustomdim4 BIGINT, fsubmitvalue DECIMAL(23, 10) DEFAULT 0, fbailorg BIGINT);
-- Platform: role function permissions (the table name is the platform's)
CREATE TABLE IF NOT EXISTS t_perm_rolepermdetial (fid VARCHAR(36) PRIMARY KEY, froleid VARCHAR(36),
    fbizappid VARCHAR(36), fentitytypeid VARCHAR(80), fpermitemid VARCHAR(36));
-- Planning base platform: its models (fappnums: the app numbers, as ",bg,")
CREATE TABLE IF NOT EXISTS t_epbs_model (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fshownumber VARCHAR(50),
    fname VARCHAR(255), fdescription VARCHAR(255), fcreatorid BIGINT, fcreatetime TIMESTAMP, fmodifierid BIGINT,
    fmodifytime TIMESTAMP, fstatus CHAR(1), fenable CHAR(1), fdatasource VARCHAR(50), fappnum VARCHAR(20),
    fappnums VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_epbs_model_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10),
    fname VARCHAR(255), fdescription VARCHAR(255));
-- model cache; dimension relations, period variables and adjust details
-- allocation-range relations of two dimensions, their dimension entries and their member pairs
CREATE TABLE IF NOT EXISTS t_eb_dimensionrelation (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(255),
    fmodelid BIGINT, fdimension1 BIGINT, fdimensionview1 BIGINT, fdimension2 BIGINT, fdimensionview2 BIGINT,
    faffectrange CHAR(1) DEFAULT '0');
COMMENT ON COLUMN t_eb_dimensionrelation.fmodelid IS 'model->epm_model';
CREATE TABLE IF NOT EXISTS t_eb_dimensionrelation_e (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fdimension BIGINT,
    fdimview BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_dimmemberrelation (fid BIGINT PRIMARY KEY, frelationid BIGINT,
    fcustomdimnumber1 VARCHAR(50), fcustomdimnumber2 VARCHAR(50), fcustomdim1 BIGINT DEFAULT 0, fcustomdim2 BIGINT DEFAULT 0,
    fentity BIGINT DEFAULT 0, faccount BIGINT DEFAULT 0, fyear BIGINT DEFAULT 0, fperiod BIGINT DEFAULT 0,
    fbudgetperiod BIGINT DEFAULT 0, fversion BIGINT DEFAULT 0, fcurrency BIGINT DEFAULT 0, fdatatype BIGINT DEFAULT 0,
    fchangetype BIGINT DEFAULT 0, faudittrail BIGINT DEFAULT 0, fmetric BIGINT DEFAULT 0, finternalcompany BIGINT DEFAULT 0,
    fscenario BIGINT DEFAULT 0, fprocess BIGINT DEFAULT 0, fdimension1 BIGINT DEFAULT 0, fdimension2 BIGINT DEFAULT 0,
    fdimension3 BIGINT DEFAULT 0, fdimension4 BIGINT DEFAULT 0, fdimension5 BIGINT DEFAULT 0, fdimension6 BIGINT DEFAULT 0);
-- period variables (model and dimension 0 until bound), the rule sets using them ({"key": variable id}),
-- the dimensions holding variables and the quotes of members
CREATE TABLE IF NOT EXISTS t_eb_periodvariable (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(255), foffset INT,
    fdescription VARCHAR(255), fcreatetime TIMESTAMP, fmodifytime TIMESTAMP, fcreater BIGINT, fmodifier BIGINT,
    fmodelid BIGINT DEFAULT 0, fdimensionid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_eb_periodvariable_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10),
    fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_eb_bizruleset (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(255), fmodel BIGINT,
    fperiodoffset VARCHAR(2000), fcreater BIGINT, fdataset BIGINT, fbizmodel BIGINT);
COMMENT ON COLUMN t_eb_bizruleset.fmodel IS '->epm_model';
CREATE TABLE IF NOT EXISTS t_eb_dimensionvariable (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fdseq INT, fmodelid BIGINT,
    fdimensionid BIGINT, fbillstatus CHAR(1), fcreater BIGINT, fcreatedate TIMESTAMP, fmodifier BIGINT, fmodifydate TIMESTAMP);
-- adjust details: dimension number -> member number as JSON, and the hash of that map
CREATE TABLE IF NOT EXISTS t_eb_decomposeadjust (fid BIGINT PRIMARY KEY, fhashcode INT, fdimensionjson VARCHAR(4000),
    fmodel BIGINT, fdataset BIGINT);
-- report schemes, their assignments, report processes and submit records
-- report schemes (fstatus '1': enabled) over a business model, with the org view of their orgs
CREATE TABLE IF NOT EXISTS t_eb_rptscheme (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(255), fmodel BIGINT,
    fbizrange BIGINT, forgview BIGINT, fstatus CHAR(1) DEFAULT '0');
COMMENT ON COLUMN t_eb_rptscheme.fbizrange IS '->eb_businessmodel';
COMMENT ON COLUMN t_eb_rptscheme.forgview IS '->eb_dimensionview';
-- a scheme assigned for a year (budget period), data type and version
CREATE TABLE IF NOT EXISTS t_eb_schemeassign (fid BIGINT PRIMARY KEY, fmodel BIGINT, fscheme BIGINT, fyear BIGINT,
    fdatatype BIGINT, fversion BIGINT);
-- the report of one org and template under an assignment (fstatus 'A': being prepared, 'B': submitted, 'C': audited)
CREATE TABLE IF NOT EXISTS t_eb_reportprocess (fid BIGINT PRIMARY KEY, fbillno VARCHAR(80), fschemeassign BIGINT,
    fmodel BIGINT, ftemplate BIGINT, fentity BIGINT, fperiod BIGINT, fdatatype BIGINT, fversion BIGINT,
    fstatus CHAR(1) DEFAULT 'A', fsubmitter BIGINT, fsubmittime TIMESTAMP);
COMMENT ON COLUMN t_eb_reportprocess.fmodel IS '->epm_model';
COMMENT ON COLUMN t_eb_reportprocess.ftemplate IS '->eb_templateentity';
COMMENT ON COLUMN t_eb_reportprocess.fentity IS '->epm_entitymembertree';
COMMENT ON COLUMN t_eb_reportprocess.fperiod IS '->epm_bperiodmembertree';
COMMENT ON COLUMN t_eb_reportprocess.fdatatype IS '->epm_datatypemembertree';
COMMENT ON COLUMN t_eb_reportprocess.fversion IS '->epm_versionmembertree';
-- one template's submission in a batch of the report submission service
CREATE TABLE IF NOT EXISTS t_eb_rptsubmitrecord (fid BIGINT PRIMARY KEY, fbatchno VARCHAR(50), ftemplatenumber VARCHAR(50),
    forgnumber VARCHAR(80), fperiodnumber VARCHAR(80), fdatatypenumber VARCHAR(80), fversionnumber VARCHAR(80),
    fbillnumber VARCHAR(80), freportstate CHAR(1), fsubmitresult CHAR(1) DEFAULT '0', fsubmitmsg VARCHAR(1000),
    fsubmitdate TIMESTAMP);
-- planning-base SPI services (models, dimensions, templates, sync); operation-log upgrade
-- the modify time of business models, data sets, views and view members is their field modifydate
COMMENT ON COLUMN t_eb_businessmodel.fmodifytime IS 'modifydate';
COMMENT ON COLUMN t_eb_dataset.fmodifytime IS 'modifydate';
COMMENT ON COLUMN t_eb_dimensionview.fmodifytime IS 'modifydate';
COMMENT ON COLUMN t_eb_viewmember.fmodifytime IS 'modifydate';
-- templates in the template catalog tree
COMMENT ON COLUMN t_eb_template.ftemplatecatalogid IS 'templatecatalog->eb_templatecatalog';
CREATE TABLE IF NOT EXISTS t_eb_templatecatalog (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(255),
    fmodelid BIGINT, fparentid BIGINT DEFAULT 0, flevel INT, fsequence INT, flongnumber VARCHAR(500), fmodifytime TIMESTAMP);
COMMENT ON COLUMN t_eb_templatecatalog.fmodelid IS 'model->epm_model';
COMMENT ON COLUMN t_eb_templatecatalog.fparentid IS 'parent->eb_templatecatalog';
-- the operation log, and the planning base platform's trace log it is copied to (log route)
CREATE TABLE IF NOT EXISTS t_eb_operationlog (fid BIGINT PRIMARY KEY, foperation VARCHAR(100), fdescription VARCHAR(2000),
    fcreatetime TIMESTAMP, ftraceid VARCHAR(32), fcreatorid BIGINT, fentitynumber VARCHAR(80));
CREATE TABLE IF NOT EXISTS t_epbs_traceoplog (fid BIGINT PRIMARY KEY, fopname VARCHAR(100), fopdesc VARCHAR(2000),
    fopdate TIMESTAMP, ftraceid VARCHAR(32), funiqueid BIGINT, fuserid BIGINT, foptarget VARCHAR(80), fusername VARCHAR(255));
-- schedule service stand-in: task defines; schedules, each with its job, the job's class and parameters (JSON)
CREATE TABLE IF NOT EXISTS t_sch_taskdefine (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(80), fclassname VARCHAR(255),
    fappid VARCHAR(36));
CREATE TABLE IF NOT EXISTS t_sch_schedule (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(80), fname VARCHAR(255),
    fappid VARCHAR(36), fplantime TIMESTAMP, fexpiretime TIMESTAMP, ftxthost VARCHAR(50), fjobid VARCHAR(36),
    fjobnumber VARCHAR(80), fjobname VARCHAR(255), fclassname VARCHAR(255), fparams VARCHAR(4000));
-- the OLAP cube
-- the cells of the OLAP server's stand-in (kd.bos.olap): one row per stored cell of a cube (fcube: "C" and
-- the data set id); fkey: the cell's member of each dimension as "Dimension:member" pairs joined by "|",
-- in dimension number order
CREATE TABLE IF NOT EXISTS t_olap_cell (fcube VARCHAR(100) NOT NULL, fkey VARCHAR(2000) NOT NULL, fvalue DECIMAL(32,10),
    PRIMARY KEY (fcube, fkey));
-- the audit records of cube writes (OlapDataAuditService)
CREATE TABLE IF NOT EXISTS t_eb_olapdataaudit (fid BIGINT PRIMARY KEY, fmodelnumber VARCHAR(100), fcubenumber VARCHAR(100),
    fevent VARCHAR(50), fopinfo VARCHAR(255), fcommand VARCHAR(4000), fcreatorid BIGINT, fcreatetime TIMESTAMP);
-- dimension relation API, member quotes, budget-control records
-- the control dimensions of a business model
CREATE TABLE IF NOT EXISTS t_eb_bgcontroldim (fid BIGINT PRIMARY KEY, fmodel BIGINT, fbizmodel BIGINT, fdimension BIGINT);
-- budget-control records: the amount a bill (entity, id, number) occupies ('1') or executes ('2') on members,
-- a system dimension's member in the column named after it, up to four custom dimensions as number and member
CREATE TABLE IF NOT EXISTS t_eb_bgcontrolrecord (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fbizmodelid BIGINT,
    fbizentity VARCHAR(80), fbizid VARCHAR(36), fbillno VARCHAR(80), ftype CHAR(1), famount DECIMAL(23, 10), fcreatorid BIGINT,
    fcreatetime TIMESTAMP, fentity BIGINT DEFAULT 0, faccount BIGINT DEFAULT 0, fbudgetperiod BIGINT DEFAULT 0,
    fversion BIGINT DEFAULT 0, fdatatype BIGINT DEFAULT 0, fchangetype BIGINT DEFAULT 0, faudittrail BIGINT DEFAULT 0,
    fcurrency BIGINT DEFAULT 0, fmetric BIGINT DEFAULT 0, finternalcompany BIGINT DEFAULT 0, fproject BIGINT DEFAULT 0,
    fcustomdimnumber1 VARCHAR(50), fcustomdim1 BIGINT DEFAULT 0, fcustomdimnumber2 VARCHAR(50), fcustomdim2 BIGINT DEFAULT 0,
    fcustomdimnumber3 VARCHAR(50), fcustomdim3 BIGINT DEFAULT 0, fcustomdimnumber4 VARCHAR(50), fcustomdim4 BIGINT DEFAULT 0);
-- member open API (query side): member permissions, custom properties
-- member permissions: a record per model, dimension short numbers ('#'-joined for a combination), user or user
-- group, business model (0: none) and group (D: data, M: management); an entry per member (fismember '1') or
-- property value, in a view (0: the dimension), its permissions the bits of DimMembPermType (1 read, 2 write,
-- 4 give, 8 extends to the descendants, 16 manage)
CREATE TABLE IF NOT EXISTS t_eb_dimmembdataperm (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fdimnums VARCHAR(200),
    fuserid BIGINT, fbizctrlrangeid BIGINT DEFAULT 0, fpermgroup CHAR(1) DEFAULT 'D', fmodifierid BIGINT,
    fmodifytime TIMESTAMP);
COMMENT ON TABLE t_eb_dimmembdataperm IS 'eb_dimmembdataperm';
CREATE TABLE IF NOT EXISTS t_eb_dimmembdatapermentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT,
    fmemberid BIGINT, fviewid BIGINT DEFAULT 0, fperm INT DEFAULT 0, fismember CHAR(1) DEFAULT '1', findex INT DEFAULT 0);
COMMENT ON TABLE t_eb_dimmembdatapermentry IS 'eb_dimmembdataperm.entryentity';
-- the custom properties of a dimension, their values, and the values members take
CREATE TABLE IF NOT EXISTS t_eb_customproperty (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(255),
    fmodelid BIGINT, fdimensionid BIGINT);
COMMENT ON COLUMN t_eb_customproperty.fmodelid IS 'model->epm_model';
COMMENT ON COLUMN t_eb_customproperty.fdimensionid IS 'dimension->epm_dimension';
CREATE TABLE IF NOT EXISTS t_eb_custompropertyvalue (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(255),
    fpropertyid BIGINT, fsource CHAR(1) DEFAULT '0', fdseq INT, fcreater BIGINT, fmodifier BIGINT,
    fcreatedate TIMESTAMP, fmodifydate TIMESTAMP);
COMMENT ON COLUMN t_eb_custompropertyvalue.fpropertyid IS 'property->eb_customproperty';
CREATE TABLE IF NOT EXISTS t_eb_memberpropvalue (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fdimensionid BIGINT,
    fmemberid BIGINT, fpropertyid BIGINT, fpropvalueid BIGINT);
-- consolidation offset
-- one offset run over merge nodes (comma-joined) of an entity view: its scope, status ('1' done, '2' failed),
-- the number of cells written and the error message
CREATE TABLE IF NOT EXISTS t_eb_offsetexecute (fid BIGINT PRIMARY KEY, fmodel BIGINT, fbizmodel BIGINT, fview BIGINT,
    fdatatype VARCHAR(80), fversion VARCHAR(80), fstartdate TIMESTAMP, fenddate TIMESTAMP, forgnumbers VARCHAR(2000),
    fstatus CHAR(1), fcellcount INT DEFAULT 0, fmessage VARCHAR(4000), ftraceid VARCHAR(64), fcreatorid BIGINT,
    fcreatetime TIMESTAMP);
-- the runs an API call started in the background, under the serial number it returned: each run's record
-- (entity, operation, id)
CREATE TABLE IF NOT EXISTS t_eb_apiexecrecord (fid BIGINT PRIMARY KEY, fserialno VARCHAR(64), fbizentity VARCHAR(80),
    foperation VARCHAR(80), fbizid BIGINT, ftraceid VARCHAR(64), fcreatorid BIGINT, fcreatetime TIMESTAMP);
-- version copy
COMMENT ON COLUMN t_eb_versioncopyrecord.fmodelid IS 'model->epm_model';
-- the entities of a record (eb_copyrecord_entity, fid: the record), with the failure of the run
COMMENT ON TABLE t_eb_copyrecordentity IS 'eb_copyrecord_entity';
COMMENT ON COLUMN t_eb_copyrecordentity.fentryid IS 'id';
COMMENT ON COLUMN t_eb_copyrecordentity.fid IS 'recordid';
-- data locks: a data set's cells of a version and an entity, which no copy may write
CREATE TABLE IF NOT EXISTS t_eb_datalock (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fdatasetid BIGINT, fversionid BIGINT,
    fentityid BIGINT);
-- the ChatBI assistant's queries; a template's structure
-- a template's structure, a row per member: its area (farea 'page', 'row' or 'col'), its dimension, the member
-- (a member of the dimension, as the view fviewid shows it, 0: the dimension itself) and the range of members it
-- stands for (a RangeEnum index, 10: the member alone); an area's dimensions and their members in fseq order
CREATE TABLE IF NOT EXISTS t_eb_templatemember (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, farea VARCHAR(10),
    fdimensionid BIGINT, fviewid BIGINT DEFAULT 0, fmemberid BIGINT, frange INT DEFAULT 10);
COMMENT ON TABLE t_eb_templatemember IS 'eb_templateentity.dimmembers';
COMMENT ON COLUMN t_eb_templatemember.fdimensionid IS 'dimension->epm_dimension';
COMMENT ON COLUMN t_eb_templatemember.fviewid IS 'view->eb_dimensionview';
-- the rules the data trace reads, as the business rules section defines them: a rule set's data set; its rules (fstatus '1': released),
-- their formulas "Dim.member = expression"
CREATE TABLE IF NOT EXISTS t_eb_bizrule (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(255), fruleset BIGINT,
    fformula VARCHAR(4000), fstatus CHAR(1) DEFAULT '0', fseq INT DEFAULT 0);
COMMENT ON COLUMN t_eb_bizrule.fruleset IS 'ruleset->eb_bizruleset';
-- planning-base business micro-service
-- Platform: forms and the app each belongs to; the roles a user holds on data (fdimtype e.g. epm_model, fdimid its id)
CREATE TABLE IF NOT EXISTS t_meta_formdesign (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(80), fbizappid VARCHAR(36));
CREATE TABLE IF NOT EXISTS t_perm_userrole (fid VARCHAR(36) PRIMARY KEY, fuserid BIGINT, froleid VARCHAR(36),
    fdimtype VARCHAR(50), fdimid BIGINT);
-- adjustment bills
-- a bill (fbilltype '1': adjust, '2': redistribute; fbillstatus A: saved, B: submitted, C: passed) of a model's
-- business model; the adjust bills of expense models and of the others share the table
COMMENT ON TABLE t_eb_adjustbill IS 'eb_adjustbill,eb_adjpstbill,bgm_adjustbill,bgm_adjpstbill';
COMMENT ON COLUMN t_eb_adjustbill.fmodel IS '->epm_model';
COMMENT ON COLUMN t_eb_adjustbill.fbizmodel IS 'bizModel->eb_businessmodel';
COMMENT ON COLUMN t_eb_adjustbill.fapplier IS '->bos_user';
COMMENT ON COLUMN t_eb_adjustbill.fhandler IS '->bos_user';
COMMENT ON COLUMN t_eb_adjustbill.faudittrail IS '->epm_audittrialmembertree';
-- a bill's rows: a member of each dimension (custom ones in fcustomdim1..4), the adjustment, the budget before
-- it and the result, the amount submitted (occupied), and the legal company holding the entity's quota
COMMENT ON TABLE t_eb_adjdetail IS 'eb_adjustbill.adjdetailentity,eb_adjpstbill.adjdetailentity,bgm_adjustbill.adjdetailentity,bgm_adjpstbill.adjdetailentity';
COMMENT ON COLUMN t_eb_adjdetail.fentity IS '->epm_entitymembertree';
COMMENT ON COLUMN t_eb_adjdetail.faccount IS '->epm_accountmembertree';
COMMENT ON COLUMN t_eb_adjdetail.fbudgetperiod IS '->epm_bperiodmembertree';
COMMENT ON COLUMN t_eb_adjdetail.fversion IS '->epm_versionmembertree';
COMMENT ON COLUMN t_eb_adjdetail.fdatatype IS '->epm_datatypemembertree';
COMMENT ON COLUMN t_eb_adjdetail.fchangetype IS '->epm_changetypemembertree';
COMMENT ON COLUMN t_eb_adjdetail.fcurrency IS '->epm_currencymembertree';
COMMENT ON COLUMN t_eb_adjdetail.fmetric IS '->epm_measuremembertree';
COMMENT ON COLUMN t_eb_adjdetail.finternalcompany IS '->epm_icmembertree';
COMMENT ON COLUMN t_eb_adjdetail.fproject IS '->epm_projectmembertree';
COMMENT ON COLUMN t_eb_adjdetail.fcustomdim1 IS '->epm_userdefinedmembertree';
COMMENT ON COLUMN t_eb_adjdetail.fcustomdim2 IS '->epm_userdefinedmembertree';
COMMENT ON COLUMN t_eb_adjdetail.fcustomdim3 IS '->epm_userdefinedmembertree';
COMMENT ON COLUMN t_eb_adjdetail.fcustomdim4 IS '->epm_userdefinedmembertree';
COMMENT ON COLUMN t_eb_adjdetail.fbailorg IS '->epm_entitymembertree';
-- business rules, rule execution cases and their ranges, rule execution logs
-- a rule set works on one data set (fdataset) of a business model (fbizmodel); its rules are in t_eb_bizrule
-- (the ChatBI assistant's section), in order; fstatus '1': released. fformula "Dim.member = expression": the left member is the
-- cell the rule writes, the expression takes member references "Dim.member" (the cells read: the written cell with that
-- member), numbers, + - * / and parentheses, e.g. "Account.A02 = Account.A0101 + Account.A0102 * 0.5"
-- rule execution cases of a business model: ftype '1' runs its listed rules, '2' the released rules over its ranges;
-- fallowdisable '1': unreleased rules may run
CREATE TABLE IF NOT EXISTS t_eb_ruleexeccase (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(255), fmodel BIGINT,
    fbizmodel BIGINT, ftype CHAR(1) DEFAULT '1', fallowdisable CHAR(1) DEFAULT '0');
COMMENT ON COLUMN t_eb_ruleexeccase.fmodel IS '->epm_model';
COMMENT ON COLUMN t_eb_ruleexeccase.fbizmodel IS '->eb_businessmodel';
CREATE TABLE IF NOT EXISTS t_eb_ruleexeccaseentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, frule BIGINT);
COMMENT ON TABLE t_eb_ruleexeccaseentry IS 'eb_ruleexeccase.ruleentry';
COMMENT ON COLUMN t_eb_ruleexeccaseentry.frule IS '->eb_bizrule';
-- the execution ranges of a case: dimension number -> [{"number": member, "range": RangeEnum index}] as JSON
CREATE TABLE IF NOT EXISTS t_eb_rulecaseexecrange (fid BIGINT PRIMARY KEY, fcase BIGINT, fexecrange VARCHAR(4000));
COMMENT ON COLUMN t_eb_rulecaseexecrange.fcase IS '->eb_ruleexeccase';
-- the record of each run of a case: fstatus '1' running, '2' done, '3' failed; fmessage: cells written per rule
CREATE TABLE IF NOT EXISTS t_eb_ruleexeclog (fid BIGINT PRIMARY KEY, fmodel BIGINT, fname VARCHAR(255), fstatus CHAR(1),
    fbizsource VARCHAR(50), fmainlogid BIGINT, fmessage VARCHAR(4000), fcreater BIGINT, fstarttime TIMESTAMP,
    fendtime TIMESTAMP);
-- member permissions: batch import, duplicate clean-up
-- Platform: user groups
CREATE TABLE IF NOT EXISTS t_sec_usergroup (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(255));
COMMENT ON TABLE t_sec_usergroup IS 'bos_usergroup';
-- the dimension combinations under permission control of a model (numbers joined by '#'), of a business model (0: all)
CREATE TABLE IF NOT EXISTS t_eb_permdimgroup (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fbizmodelid BIGINT DEFAULT 0,
    fdimnums VARCHAR(500));
-- the backups of the duplicate permission records the clean-up removes (as t_eb_dimmembdataperm and its entries)
CREATE TABLE IF NOT EXISTS t_eb_dimmembdataperm_bak (fid BIGINT, fmodelid BIGINT, fdimnums VARCHAR(200), fuserid BIGINT,
    fbizctrlrangeid BIGINT, fpermgroup CHAR(1), fmodifierid BIGINT, fmodifytime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_eb_dimmembdatapermentry_bak (fentryid BIGINT, fid BIGINT, fseq INT, fmemberid BIGINT,
    fviewid BIGINT, fperm INT, fismember CHAR(1), findex INT);
-- ChatBI assistant tool sessions
-- what a tool session has looked at (ftype 'template': a template's structure, fkey its id; 'cell': a cell's
-- relation node, fkey its id, fparentid the node it was reached from), with the model and data set of a node;
-- fcontent: the structure or node as JSON
CREATE TABLE IF NOT EXISTS t_eb_aitoolsession (fid BIGINT PRIMARY KEY, fsessionid VARCHAR(100), ftype VARCHAR(20),
    fkey VARCHAR(2000), fparentid VARCHAR(2000), fmodelid BIGINT, fdatasetnumber VARCHAR(50), fcontent VARCHAR(1000000),
    fcreatetime TIMESTAMP);
-- forecasting, analysis canvases
-- forecasting factors and targets of a model's data set; fdimmembers: dimension number to member ranges as JSON,
-- {"Account":[{"number":"A01","range":40}]} (range: a RangeEnum index)
CREATE TABLE IF NOT EXISTS t_eb_predictfactor (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(255), fmodel BIGINT,
    fdataset BIGINT, fdimmembers VARCHAR(4000));
CREATE TABLE IF NOT EXISTS t_eb_predicttarget (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(255), fmodel BIGINT,
    fdataset BIGINT, fdimmembers VARCHAR(4000));
-- analysis canvases (fmodel: the model they analyse), their boxes (ftype 'base': the base box) in
-- fbseq order, and the sandboxes of boxes over a model's data set (their cells in a cube of their own)
CREATE TABLE IF NOT EXISTS t_eb_analysiscanvas (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(255), fmodel BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_analysiscanvas_box (fid BIGINT PRIMARY KEY, fcanvasid BIGINT, fname VARCHAR(255), ftype VARCHAR(20),
    fbseq INT);
CREATE TABLE IF NOT EXISTS t_eb_analysiscanvas_sandbox (fid BIGINT PRIMARY KEY, fboxid BIGINT, fmodel BIGINT, fdataset BIGINT);
-- report export
-- the orgs a template is assigned to under a report scheme
CREATE TABLE IF NOT EXISTS t_eb_templateorg (fid BIGINT PRIMARY KEY, ftemplate BIGINT, forg BIGINT, fscheme BIGINT);
COMMENT ON COLUMN t_eb_templateorg.fscheme IS '->eb_rptscheme';
-- export records (fstatus: ExportFileStatusEnum index, fprogress 0-100), the file's name and url, the error
-- message, the background task
CREATE TABLE IF NOT EXISTS t_eb_exportfilelist (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fstatus VARCHAR(10), fprogress INT,
    ffilename VARCHAR(255), furl VARCHAR(1000), ferrormsg VARCHAR(2000), ftaskid BIGINT, fcreatorid BIGINT, fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP);
