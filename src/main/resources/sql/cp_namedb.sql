-- The name database the people crawler and the gossip plugin read (com.ga.condor.people.db.DBConstants).
-- Create it with: mysql -u USER -p < src/main/resources/sql/cp_namedb.sql, then fill the tables.
CREATE DATABASE IF NOT EXISTS cp_namedb;
USE cp_namedb;
CREATE TABLE IF NOT EXISTS firstnames (firstname VARCHAR(100) NOT NULL, KEY firstname (firstname));
CREATE TABLE IF NOT EXISTS lastnames (lastname VARCHAR(100) NOT NULL, KEY lastname (lastname));
CREATE TABLE IF NOT EXISTS pers_attributes (attribute VARCHAR(100) NOT NULL);
CREATE TABLE IF NOT EXISTS meta_tags (attribute VARCHAR(100) NOT NULL);
CREATE TABLE IF NOT EXISTS skills (attribute VARCHAR(100) NOT NULL);
