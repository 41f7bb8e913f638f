-- The research-web people database CrohnDBOperations reads: authors and who worked with whom.
-- Create it with: mysql -u USER -p < src/main/resources/sql/crohn_medline.sql
CREATE DATABASE IF NOT EXISTS crohn_medline;
USE crohn_medline;
CREATE TABLE IF NOT EXISTS users (userid BIGINT NOT NULL PRIMARY KEY, name VARCHAR(255) NOT NULL, KEY name (name));
CREATE TABLE IF NOT EXISTS users_friends (userid BIGINT NOT NULL, friendid BIGINT NOT NULL, KEY userid (userid), KEY friendid (friendid));
