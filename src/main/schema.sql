-- Schema of the database that ships as the asset src/main/assets/main (user_version 10).
-- Made with: rm -f src/main/assets/main && sqlite3 src/main/assets/main < src/main/schema.sql
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');
CREATE TABLE feed_items (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, description TEXT, date TEXT,
  image_path TEXT, enclosure_url TEXT, enclosure_size INTEGER, enclosure_type TEXT, guid TEXT, language TEXT,
  enclosure_duration TEXT, keep_flag INTEGER, long_description TEXT, source TEXT, time_played INTEGER);
CREATE TABLE categories (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT);
CREATE TABLE feed_items_categories (feed_item_id INTEGER, category_id INTEGER, keep_flag INTEGER, quicklist_order INTEGER);
CREATE TABLE feed_items_focus_area (feed_item_id INTEGER, title TEXT);
CREATE TABLE feed_items_media_type (feed_item_id INTEGER, title TEXT);
CREATE TABLE focus_area_tags (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, tag TEXT, sort_order INTEGER, number_children INTEGER);
CREATE TABLE media_type_tags (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, tag TEXT, sort_order INTEGER, number_children INTEGER);
CREATE TABLE feeds (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, description TEXT, image_url TEXT, image_filename TEXT,
  keep_flag INTEGER, url TEXT, status INTEGER, sort_order INTEGER, number_children INTEGER);
CREATE TABLE products (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, description TEXT, url TEXT, employee_desc TEXT,
  partner_desc TEXT, number_children INTEGER, sort_order INTEGER);
CREATE TABLE product_focus_areas (product_id INTEGER, focus_area TEXT);
CREATE TABLE product_tags (tag TEXT, product_id INTEGER);
CREATE TABLE product_quicklists (tag TEXT, product_id INTEGER);
CREATE TABLE media_type_products_children (media_type TEXT, product TEXT, number_children INTEGER);
CREATE TABLE focus_area_products_children (focus_area TEXT, product TEXT, number_children INTEGER);
CREATE TABLE feed_products_children (feed_title TEXT, product TEXT, number_children INTEGER);
CREATE TABLE config_filters (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, name TEXT, state INTEGER, keep_flag INTEGER);
CREATE TABLE playlist (_id INTEGER PRIMARY KEY AUTOINCREMENT, feed_item_id INTEGER, time_played TEXT, completed INTEGER, new INTEGER);
CREATE TABLE download_queue (_id INTEGER PRIMARY KEY AUTOINCREMENT, feed_item_id INTEGER, active INTEGER, progress INTEGER,
  for_dropbox_queue INTEGER);
CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, feed_item_id INTEGER, filename TEXT, in_dropbox_queue INTEGER);
-- checkDatabase() counts a database with no feed item as missing; this one is dropped by the first refresh.
INSERT INTO feed_items (title, description, date, guid, language, keep_flag, source)
  VALUES ('Welcome', 'Refresh to load the feeds.', '2013-01-01 00:00:00', 'welcome', '', 0, '');
PRAGMA user_version = 10;
