-- The local databases and users that the tests and the programs name (run as MariaDB's root).
CREATE DATABASE IF NOT EXISTS jalvetec;
CREATE USER IF NOT EXISTS 'jalvetec'@'localhost' IDENTIFIED BY 'jalvetec';
GRANT ALL ON *.* TO 'jalvetec'@'localhost' WITH GRANT OPTION;
-- WsTimeBasedTableCleaner.main: database exampledb, user root, password "password".
CREATE DATABASE IF NOT EXISTS exampledb;
ALTER USER 'root'@'localhost' IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('password');
CREATE TABLE IF NOT EXISTS exampledb.etherhaulmodulationstats (ID INT, DATESAMPLED DATETIME);
