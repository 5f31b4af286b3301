-- The data schema: the tables of the sample database that MySQLBackupHandler
-- backs up and WsDatabaseRestore creates again before it restores the rows,
-- and those of the topology and event managers.
CREATE TABLE IF NOT EXISTS samples (
	OBJECTKEY VARCHAR(100) NOT NULL PRIMARY KEY,
	PARENTKEY VARCHAR(100),
	NAME VARCHAR(255),
	DATA BLOB
);
-- WsDatabaseTopologyManager: folders and devices; a folder has no IP address,
-- and a device that is not SNMP no port, so SnmpPort holds text.
CREATE TABLE IF NOT EXISTS topology (
	ID INT NOT NULL PRIMARY KEY,
	ParentID INT,
	Type INT,
	Name VARCHAR(255),
	IsDevice TINYINT,
	IsSnmp TINYINT,
	IpAddress VARCHAR(64),
	Status INT,
	SnmpPort VARCHAR(10),
	GetCommunity VARCHAR(64),
	SetCommunity VARCHAR(64)
);
-- WsAbstractHttpEventManager: the events and the types they name.
CREATE TABLE IF NOT EXISTS events (
	ID INT NOT NULL PRIMARY KEY,
	TimeDate DATETIME,
	Severity INT,
	AckStatus TINYINT,
	AckTimeDate DATETIME,
	Username VARCHAR(100),
	Type INT,
	Descr VARCHAR(255),
	Source VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS eventtypes (
	ID INT NOT NULL PRIMARY KEY,
	Name VARCHAR(100)
);
