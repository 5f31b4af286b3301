-- The data schema: the tables of the sample database that MySQLBackupHandler
-- backs up and WsDatabaseRestore creates again before it restores the rows.
CREATE TABLE samples (
	OBJECTKEY VARCHAR(100) NOT NULL PRIMARY KEY,
	PARENTKEY VARCHAR(100),
	NAME VARCHAR(255),
	DATA BLOB
);
