CREATE TABLE IF NOT EXISTS t_cbs_dtx_transaction (fid BIGINT PRIMARY KEY, fxid VARCHAR(64) NOT NULL UNIQUE, ftx_type INT, fstatus INT,
    fsecondstatus INT, fparent_xid VARCHAR(64), froutekey VARCHAR(64), ftenant_id VARCHAR(64), faccount_id BIGINT, fserializer VARCHAR(32),
    fcontext VARCHAR(2000), fscenes_tx_id BIGINT, fmodel VARCHAR(32), fcreate_time TIMESTAMP, fupdate_time TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_cbs_dtx_branch (fid BIGINT PRIMARY KEY, fxid VARCHAR(64), fbranch_id VARCHAR(64), ftx_type INT, fresource VARCHAR(255),
    fseq BIGINT, fbiz_id VARCHAR(255), fcascade_seq VARCHAR(255), fparent_branch_id VARCHAR(64), flocal_status INT, fstatus INT,
    fcreate_time TIMESTAMP, fupdate_time TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_cbs_dtx_business (fid BIGINT PRIMARY KEY, fxid VARCHAR(64), fbranch_id VARCHAR(64), fparas VARCHAR(1000000),
    fparas_bytes VARBINARY(1000000));
CREATE TABLE IF NOT EXISTS t_cbs_dtx_logs (fid BIGINT PRIMARY KEY, fxid VARCHAR(64), fcommit BOOLEAN, frollback BOOLEAN, fcreate_time TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_cbs_dtx_retry_stat (fid BIGINT PRIMARY KEY, fxid VARCHAR(64), ftrigger_type INT, fcommit_retry_count INT,
    frollback_retry_count INT, fseq INT, fstatus INT DEFAULT 0, fcreate_time TIMESTAMP, fupdate_time TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_cbs_dtx_tcc_section (fid BIGINT PRIMARY KEY, fxid VARCHAR(64));
CREATE TABLE IF NOT EXISTS t_cbs_dtx_tx_scenes (fid BIGINT PRIMARY KEY, fcode VARCHAR(64), fname VARCHAR(255), fphone VARCHAR(64));
CREATE TABLE IF NOT EXISTS t_dtx_local_tx_log (fid BIGINT PRIMARY KEY, fxid VARCHAR(64));
CREATE TABLE IF NOT EXISTS t_dtx_local_tcc (fid BIGINT PRIMARY KEY, fxid VARCHAR(64));
