-- RNAi screening data warehouse (database RNAI) for DataLoader and DBUtils, H2 in MODE=Oracle.
-- Apply with org.h2.tools.RunScript (see README). No foreign keys: the loader may fill tables in
-- any order, and libraries (plate_catalog, vendor_catalog) are registered outside this code.

CREATE SEQUENCE assay_protocol_id_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE data_file_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE plate_map_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE plate_info_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE plate_data_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE plate_layer_seq START WITH 1 INCREMENT BY 1;

CREATE TABLE assay_protocol (
  assay_protocol_id NUMBER(10) NOT NULL PRIMARY KEY,
  assay_name VARCHAR2(255),
  protocol_name VARCHAR2(255) NOT NULL,
  project VARCHAR2(255),
  notes CLOB,
  cellline VARCHAR2(255),
  hcs VARCHAR2(1),                      -- 'y' / 'n'
  followup NUMBER(1),                   -- 1 / 0
  public_protocol VARCHAR2(1) DEFAULT 'n'
);

CREATE TABLE cell_line (name VARCHAR2(255) NOT NULL PRIMARY KEY);

CREATE TABLE data_file (
  data_file_id NUMBER(10) NOT NULL PRIMARY KEY,
  status VARCHAR2(16),
  file_name VARCHAR2(1000),
  filehash VARCHAR2(128),
  content CLOB,
  protocol_name VARCHAR2(255),
  reader_name VARCHAR2(32)
);

CREATE TABLE plate_catalog (
  plate_id VARCHAR2(255) NOT NULL PRIMARY KEY,
  vplate_barcode VARCHAR2(255),
  vendor_nick VARCHAR2(255)
);

CREATE TABLE plate_info (
  plate_info_id NUMBER(10) NOT NULL PRIMARY KEY,
  data_file_id NUMBER(10),
  plate_id VARCHAR2(255),
  protocol_name VARCHAR2(255),
  assay_protocol_id NUMBER(10),
  data_type VARCHAR2(32),
  measure_time DATE,
  runset VARCHAR2(255),
  chamber_temp_start NUMBER, chamber_temp_end NUMBER,
  ambient_temp_start NUMBER, ambient_temp_end NUMBER,
  humidity_start NUMBER, humidity_end NUMBER,
  description VARCHAR2(32),             -- sample / control / background / followup
  use_barcode VARCHAR2(1),
  load_order NUMBER(10),
  plate_type NUMBER(10),                -- 96 / 384 / 1536
  imagepath VARCHAR2(1000),
  exclude VARCHAR2(1) DEFAULT 'n' NOT NULL
);

CREATE TABLE plate_layer (
  plate_layer_id NUMBER(10) NOT NULL PRIMARY KEY,
  plate_info_id NUMBER(10),
  type_index NUMBER(10),
  layer_index NUMBER(10),
  layer_name VARCHAR2(255),
  description VARCHAR2(255),
  background NUMBER,
  z_ni NUMBER, s_b NUMBER, cv NUMBER, ssmd NUMBER, trim_z_ni NUMBER, sample_median NUMBER
);

-- one row per plate column and layer; value<j> holds plate row j (a 1536 plate has 32 rows)
CREATE TABLE plate_data (
  plate_data_id NUMBER(10) NOT NULL PRIMARY KEY,
  plate_info_id NUMBER(10),
  col_index NUMBER(10),
  layer_index NUMBER(10),
  type_index NUMBER(10),
  protocol_id NUMBER(10),
  value0 NUMBER, value1 NUMBER, value2 NUMBER, value3 NUMBER, value4 NUMBER, value5 NUMBER, value6 NUMBER, value7 NUMBER,
  value8 NUMBER, value9 NUMBER, value10 NUMBER, value11 NUMBER, value12 NUMBER, value13 NUMBER, value14 NUMBER, value15 NUMBER,
  value16 NUMBER, value17 NUMBER, value18 NUMBER, value19 NUMBER, value20 NUMBER, value21 NUMBER, value22 NUMBER, value23 NUMBER,
  value24 NUMBER, value25 NUMBER, value26 NUMBER, value27 NUMBER, value28 NUMBER, value29 NUMBER, value30 NUMBER, value31 NUMBER
);

CREATE TABLE plate_map (
  plate_map_id NUMBER(10) NOT NULL PRIMARY KEY,
  assay_protocol_id NUMBER(10),
  experiment_set VARCHAR2(255),
  col_index NUMBER(10),
  label0 VARCHAR2(10), label1 VARCHAR2(10), label2 VARCHAR2(10), label3 VARCHAR2(10), label4 VARCHAR2(10), label5 VARCHAR2(10), label6 VARCHAR2(10), label7 VARCHAR2(10),
  label8 VARCHAR2(10), label9 VARCHAR2(10), label10 VARCHAR2(10), label11 VARCHAR2(10), label12 VARCHAR2(10), label13 VARCHAR2(10), label14 VARCHAR2(10), label15 VARCHAR2(10),
  label16 VARCHAR2(10), label17 VARCHAR2(10), label18 VARCHAR2(10), label19 VARCHAR2(10), label20 VARCHAR2(10), label21 VARCHAR2(10), label22 VARCHAR2(10), label23 VARCHAR2(10),
  label24 VARCHAR2(10), label25 VARCHAR2(10), label26 VARCHAR2(10), label27 VARCHAR2(10), label28 VARCHAR2(10), label29 VARCHAR2(10), label30 VARCHAR2(10), label31 VARCHAR2(10)
);

CREATE TABLE vendor_catalog (
  nick VARCHAR2(255),
  vplate_barcode VARCHAR2(255),
  vrow_idx NUMBER(10),
  vcol_idx NUMBER(10),
  symbol VARCHAR2(255),
  seq VARCHAR2(255),
  ncgcidr NUMBER(10),
  vplate_catnum VARCHAR2(255),
  locusid NUMBER(10)
);

CREATE TABLE vendor_notes (nick VARCHAR2(255) NOT NULL PRIMARY KEY, notes CLOB);

CREATE TABLE selection_info (
  serial NUMBER(10) NOT NULL PRIMARY KEY,
  selection_name VARCHAR2(255),
  protocol_name VARCHAR2(255),
  isdefault NUMBER(1) DEFAULT 0,
  layer_index NUMBER(10),
  type_index NUMBER(10)
);

CREATE TABLE selection (serial NUMBER(10), plate_id VARCHAR2(255), row_idx NUMBER(10), col_idx NUMBER(10));

-- column order matters: "insert into permissions values (?,?,?,?,?)"
CREATE TABLE permissions (
  userid VARCHAR2(255) NOT NULL,
  password VARCHAR2(255),
  usrtype NUMBER(1),                    -- 0 super user, 1 regular user
  usrperm VARCHAR2(255),
  assay_protocol_id NUMBER(10)
);

-- column order matters: "insert into follow_plate values (?, ?, ?, ?)"
CREATE TABLE follow_plate (plate_id VARCHAR2(255), plate_series VARCHAR2(255), conc NUMBER, protocol_name VARCHAR2(255));

-- column order matters: the responses are read by position 13.. of "select follow_pivot.*"
CREATE TABLE follow_pivot (
  protocol_name VARCHAR2(255),
  plate_series VARCHAR2(255),
  ncgcidr NUMBER(10),
  symbol VARCHAR2(255),
  seq VARCHAR2(255),
  row_idx NUMBER(10),
  npoint NUMBER(10),
  hill NUMBER, zero NUMBER, inf NUMBER, ac50 NUMBER, auc NUMBER,
  resp0 NUMBER, resp1 NUMBER, resp2 NUMBER, resp3 NUMBER, resp4 NUMBER, resp5 NUMBER, resp6 NUMBER, resp7 NUMBER,
  resp8 NUMBER, resp9 NUMBER, resp10 NUMBER, resp11 NUMBER, resp12 NUMBER, resp13 NUMBER, resp14 NUMBER, resp15 NUMBER,
  cclass NUMBER(10)
);

CREATE TABLE gene_literature_novelty (symbol VARCHAR2(255), novelty_score NUMBER(10));

CREATE TABLE ncgc_sample (sample_id VARCHAR2(255), smiles_can VARCHAR2(4000));

CREATE TABLE attachments (
  attid NUMBER(10) GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  assay_protocol_id NUMBER(10),
  filename VARCHAR2(1000),
  description VARCHAR2(4000),
  mimetype VARCHAR2(255),
  ins_date DATE DEFAULT SYSDATE,
  attachment BLOB
);

CREATE TABLE meta_project (
  project_name VARCHAR2(255) NOT NULL PRIMARY KEY,
  title VARCHAR2(1000),
  description CLOB,
  pi VARCHAR2(255),
  proposal VARCHAR2(4000)
);
