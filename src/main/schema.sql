-- Schema of assets/data.db, the database MyDbHelper copies on first start; the build makes data.db from this file.
-- tag ships without orderNo: the app's upgrade step adds it. Locations and tags come from the server (request 3).
CREATE TABLE reg (id INTEGER PRIMARY KEY AUTOINCREMENT, regkey TEXT UNIQUE, regvalue TEXT);
CREATE TABLE location (id INTEGER PRIMARY KEY, name TEXT, code INTEGER DEFAULT 0, grade INTEGER DEFAULT 0, parentId INTEGER DEFAULT 0, lastModTime INTEGER DEFAULT 0);
CREATE TABLE tag (id INTEGER PRIMARY KEY, tag TEXT, isDefault INTEGER DEFAULT 0, isBlack INTEGER DEFAULT 0, isDeleted INTEGER DEFAULT 0, isRecommended INTEGER DEFAULT 0, lastModTime INTEGER DEFAULT 0);
CREATE TABLE user_sns (id INTEGER PRIMARY KEY, sourceSystem INTEGER, sourceId TEXT, token TEXT, tokenSecrect TEXT, snsNick TEXT, lastModTime INTEGER DEFAULT 0, expireTime INTEGER DEFAULT 0);
CREATE TABLE cache (url TEXT PRIMARY KEY, filepath TEXT, lastModTime INTEGER DEFAULT 0);
CREATE TABLE TBL_USERINFO (appversion TEXT);
