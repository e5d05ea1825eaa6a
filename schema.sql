-- GENE_PMIDS as PrintCorrGeneRange reads it: one row per (taxid, gene); repeated pairs count once.
CREATE TABLE GENE_PMIDS (
  GPI_LOCAL_TAXID BIGINT NOT NULL,
  GPI_GENEID BIGINT NOT NULL
);
