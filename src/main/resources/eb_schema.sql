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
    fmodelid BIGINT, fbusinessmodelid BIGINT);
COMMENT ON COLUMN t_eb_dataset.fmodelid IS 'model->epm_model';
COMMENT ON COLUMN t_eb_dataset.fbusinessmodelid IS 'businessmodel';

-- Templates
CREATE TABLE IF NOT EXISTS t_eb_template (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(255),
    fmodelid BIGINT, fdimrelationid BIGINT DEFAULT 0);
COMMENT ON TABLE t_eb_template IS 'eb_templateentity';
COMMENT ON COLUMN t_eb_template.fmodelid IS 'model->epm_model';
CREATE TABLE IF NOT EXISTS t_eb_templaterelation (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT);
