-- The social-web people database CrohnDBOperations reads: users, their friends, fan pages and likes.
-- Create it with: mysql -u USER -p < src/main/resources/sql/crohnfb_groups.sql
CREATE DATABASE IF NOT EXISTS crohnfb_groups;
USE crohnfb_groups;
CREATE TABLE IF NOT EXISTS users (userid BIGINT NOT NULL PRIMARY KEY, name VARCHAR(255) NOT NULL, KEY name (name));
CREATE TABLE IF NOT EXISTS users_friends (userid BIGINT NOT NULL, friendid BIGINT NOT NULL, KEY userid (userid), KEY friendid (friendid));
CREATE TABLE IF NOT EXISTS fanpages (pageid BIGINT NOT NULL PRIMARY KEY, name VARCHAR(255) NOT NULL, KEY name (name));
CREATE TABLE IF NOT EXISTS users_likes (userid BIGINT NOT NULL, pageid BIGINT NOT NULL, KEY pageid (pageid));
