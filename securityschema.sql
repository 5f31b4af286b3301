-- The security schema: opcodes and their groups, profiles, users and the audit trail.
-- The security server (WsSecurityManagerImpl) runs it at every start; it only adds what is missing.
CREATE TABLE IF NOT EXISTS opcodes (ID VARCHAR(64) NOT NULL PRIMARY KEY, Name VARCHAR(128) NOT NULL);
CREATE TABLE IF NOT EXISTS opcodesgroups (ID INT NOT NULL PRIMARY KEY, Name VARCHAR(128) NOT NULL);
CREATE TABLE IF NOT EXISTS groupstoopcodes (GroupID INT NOT NULL, OpCode VARCHAR(64) NOT NULL, PRIMARY KEY (GroupID, OpCode));
CREATE TABLE IF NOT EXISTS profiles (ID INT NOT NULL PRIMARY KEY, Name VARCHAR(128) NOT NULL UNIQUE);
CREATE TABLE IF NOT EXISTS profilestoopcodes (ProfileID INT NOT NULL, OpCode VARCHAR(64) NOT NULL, PRIMARY KEY (ProfileID, OpCode));
CREATE TABLE IF NOT EXISTS users (ID INT NOT NULL PRIMARY KEY, Username VARCHAR(64) NOT NULL UNIQUE, Password VARCHAR(128), Profile INT);
CREATE TABLE IF NOT EXISTS audittrail (ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY, date DATETIME NOT NULL, UserId VARCHAR(64), userAddress VARCHAR(64), action VARCHAR(128), allowed TINYINT(1) NOT NULL);

-- the opcodes of WsAdminOpcodes (ID: the name in lower case, white space as '_')
INSERT IGNORE INTO opcodes VALUES
	('add_user', 'Add User'), ('remove_user', 'Remove User'), ('update_user', 'Update User'), ('get_user', 'Get User'),
	('add_profile', 'Add Profile'), ('remove_profile', 'Remove Profile'), ('update_profile', 'Update Profile'), ('get_profile', 'Get Profile'),
	('get_user_logged', 'Get User Logged'), ('force_logout', 'Force Logout'),
	('get_opcodes', 'Get OpCodes'), ('add_opcode', 'Add OpCode'), ('add_opcodes', 'Add OpCodes'),
	('system_administration', 'System Administration'), ('change_password', 'Change Password'),
	('update_license', 'Update License'), ('get_audit_trail', 'Get Audit Trail'),
	('add_view', 'Add View'), ('remove_view', 'Remove View'), ('update_view', 'Update View'), ('get_view', 'Get View');

-- the groups of WsAdminOpcodes.opcodeGroups
INSERT IGNORE INTO opcodesgroups VALUES (1, 'System Administration'), (2, 'Users Management'), (3, 'Profiles Management'), (4, 'Views Management');
INSERT IGNORE INTO groupstoopcodes VALUES
	(1, 'system_administration'),
	(2, 'get_user'), (2, 'add_user'), (2, 'remove_user'), (2, 'update_user'), (2, 'force_logout'), (2, 'change_password'),
	(3, 'get_profile'), (3, 'add_profile'), (3, 'remove_profile'), (3, 'update_profile'), (3, 'get_opcodes'),
	(4, 'add_view'), (4, 'remove_view'), (4, 'update_view'), (4, 'get_view');

-- the Administrator profile holds every opcode; the user admin (password admin) has it
INSERT IGNORE INTO profiles VALUES (1, 'Administrator');
INSERT IGNORE INTO profilestoopcodes VALUES
	(1, 'add_user'), (1, 'remove_user'), (1, 'update_user'), (1, 'get_user'), (1, 'add_profile'), (1, 'remove_profile'), (1, 'update_profile'),
	(1, 'get_profile'), (1, 'get_user_logged'), (1, 'force_logout'), (1, 'get_opcodes'), (1, 'add_opcode'), (1, 'add_opcodes'), (1, 'system_administration'),
	(1, 'change_password'), (1, 'update_license'), (1, 'get_audit_trail'), (1, 'add_view'), (1, 'remove_view'), (1, 'update_view'), (1, 'get_view');
INSERT IGNORE INTO users VALUES (1, 'admin', 'admin', 1);
