-- The app's local database: lib/DB.java opens it through SQLiteAssetHelper as "tellenia", version 5.
-- Build the asset beside this file: rm -f tellenia && sqlite3 tellenia < tellenia.sql
PRAGMA page_size = 512;
CREATE TABLE networks (id INTEGER PRIMARY KEY AUTOINCREMENT, ref TEXT, auth_data TEXT, remote_userid INTEGER, checkin_enabled INTEGER);
CREATE TABLE profile (id INTEGER PRIMARY KEY, profile_photo TEXT, firstname TEXT, lastname TEXT);
PRAGMA user_version = 5;
