-- Gene annotation database (PROBEDB) read by DBUtils.getWikiPathways and
-- getGeneIdFromGeneSymbol, H2 in MODE=Oracle.

CREATE TABLE entrezHuman2wp (
  gene_symbol VARCHAR2(255),
  wiki_path_id VARCHAR2(255),
  pathway_name VARCHAR2(1000),
  url VARCHAR2(1000)
);

CREATE TABLE sym2eghuman (gene_symbol VARCHAR2(255), gene_id NUMBER(10));
