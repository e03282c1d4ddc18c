CREATE TABLE IF NOT EXISTS sys_union (id VARCHAR(32) PRIMARY KEY, unionname VARCHAR(100), unioncode VARCHAR(50));
CREATE TABLE IF NOT EXISTS sys_unit (id VARCHAR(32) PRIMARY KEY, name VARCHAR(100), unitcode VARCHAR(50));
CREATE TABLE IF NOT EXISTS sys_user (id VARCHAR(32) PRIMARY KEY, username VARCHAR(100));
CREATE TABLE IF NOT EXISTS `user` (id VARCHAR(32) PRIMARY KEY, username VARCHAR(100), loginname VARCHAR(100), unitid VARCHAR(32), unitname VARCHAR(100), unionid VARCHAR(32), unionname VARCHAR(100));
INSERT IGNORE INTO sys_union VALUES ('union1', '机关工会', '01');
INSERT IGNORE INTO sys_unit VALUES ('unit1', '培训中心', '01');
INSERT IGNORE INTO sys_user VALUES ('admin', '管理员'), ('learner', '学员');
INSERT IGNORE INTO `user` VALUES ('admin', '管理员', 'admin', 'unit1', '培训中心', 'union1', '机关工会'), ('learner', '学员', 'learner', 'unit1', '培训中心', 'union1', '机关工会');
