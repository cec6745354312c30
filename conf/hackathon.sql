-- MysqlConnectionManager's database, with a few rows.
CREATE DATABASE IF NOT EXISTS hackathon;
USE hackathon;
DROP TABLE IF EXISTS teams;
CREATE TABLE teams (id INT PRIMARY KEY, name VARCHAR(64));
INSERT INTO teams VALUES (1, 'red'), (2, 'blue'), (3, 'green');
