-- Tables of the contracts in conf/contracts.xml: departments, their staff and a visit log.
USE serviceplatform;
DROP TABLE IF EXISTS i4_dept;
DROP TABLE IF EXISTS i4_emp;
DROP TABLE IF EXISTS i4_visit;
CREATE TABLE i4_dept (id INT PRIMARY KEY, dname VARCHAR(64), city VARCHAR(64));
CREATE TABLE i4_emp (id INT PRIMARY KEY, ename VARCHAR(64), code VARCHAR(8), grade VARCHAR(2), salary INT, dept_id INT);
CREATE TABLE i4_visit (id INT AUTO_INCREMENT PRIMARY KEY, ename VARCHAR(64));
INSERT INTO i4_dept VALUES (10, 'Sales', 'Pune'), (20, 'Research', 'Delhi'), (30, 'Support', 'Pune');
INSERT INTO i4_emp VALUES (1, 'asha', 'E01', 'A', 52000, 10), (2, 'bala', 'E02', 'B', 41000, 10),
	(3, 'chen', 'E03', 'A', 75000, 20), (4, 'dev', 'E04', 'A', 30000, 20), (5, 'ela', 'E05', 'B', 8100, 30);
-- Badges, named by the code of the staff member who holds one (conf/routes.xml).
DROP TABLE IF EXISTS i4_badge;
CREATE TABLE i4_badge (code VARCHAR(8) PRIMARY KEY, emp_id INT);
INSERT INTO i4_badge VALUES ('E01', 1), ('E03', 3);
