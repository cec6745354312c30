-- RhinoTest's and TestJS's database, a few user names, and a user for the tests.
CREATE DATABASE IF NOT EXISTS certification;
CREATE USER IF NOT EXISTS 'cert'@'localhost' IDENTIFIED BY 'cert';
GRANT ALL ON certification.* TO 'cert'@'localhost';
USE certification;
DROP TABLE IF EXISTS SCORECARD;
CREATE TABLE SCORECARD (ID INT PRIMARY KEY, USERNAME VARCHAR(64), SCORE INT);
INSERT INTO SCORECARD VALUES (1, 'anita', 82), (2, 'ravi', 74), (3, 'meera', 91);
