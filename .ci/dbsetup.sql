-- The local databases and users that the tests and the programs name (run as MariaDB's root).
CREATE DATABASE IF NOT EXISTS jalvetec;
CREATE USER IF NOT EXISTS 'jalvetec'@'localhost' IDENTIFIED BY 'jalvetec';
GRANT ALL ON *.* TO 'jalvetec'@'localhost' WITH GRANT OPTION;
-- WsTimeBasedTableCleaner.main: database exampledb, user root, password "password".
CREATE DATABASE IF NOT EXISTS exampledb;
ALTER USER 'root'@'localhost' IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('password');
CREATE TABLE IF NOT EXISTS exampledb.etherhaulmodulationstats (ID INT, DATESAMPLED DATETIME);
-- MySQLBackupHandler.main: database sampledb (the tables of dataschema.sql, run from the
-- project's root), user backup_user, password "<password>".
DROP DATABASE IF EXISTS sampledb;
CREATE DATABASE sampledb;
USE sampledb;
SOURCE dataschema.sql;
INSERT INTO samples VALUES ('1', NULL, 'first', X'00010203FEFF'), ('2', '1', 'second', 'blob text'),
	('3', '1', 'third', NULL);
CREATE USER IF NOT EXISTS 'backup_user'@'localhost' IDENTIFIED BY '<password>';
GRANT SELECT ON sampledb.* TO 'backup_user'@'localhost';
