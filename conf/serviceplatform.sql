-- The example configuration's database, its user and a few rows.
CREATE DATABASE IF NOT EXISTS serviceplatform;
CREATE USER IF NOT EXISTS 'sp'@'localhost' IDENTIFIED BY 'sp';
GRANT ALL ON serviceplatform.* TO 'sp'@'localhost';
USE serviceplatform;
DROP TABLE IF EXISTS users;
CREATE TABLE users (id INT PRIMARY KEY, name VARCHAR(64), city VARCHAR(64));
INSERT INTO users VALUES (1, 'alice', 'Pune'), (2, 'bob', 'Delhi'), (111, 'carol', 'Mumbai');
