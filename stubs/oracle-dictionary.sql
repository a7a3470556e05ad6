-- Stand-in for Oracle's data dictionary on the H2 database (MODE=Oracle) that replaces the Oracle
-- server. Run on every connection through the URL's INIT: creates the login user's schema, makes it
-- current and gives the USER_TAB_COLS columns that dbutils reads.
CREATE SCHEMA IF NOT EXISTS SCOTT;
SET SCHEMA SCOTT;
CREATE VIEW IF NOT EXISTS USER_TAB_COLS AS
  SELECT TABLE_NAME, COLUMN_NAME, TYPE_NAME DATA_TYPE, CHARACTER_MAXIMUM_LENGTH DATA_LENGTH,
    CASE IS_NULLABLE WHEN 'YES' THEN 'Y' ELSE 'N' END NULLABLE,
    NUMERIC_PRECISION DATA_PRECISION, NUMERIC_SCALE DATA_SCALE
  FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = SCHEMA();
