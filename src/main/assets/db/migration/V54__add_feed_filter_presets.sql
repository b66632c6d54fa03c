CREATE TABLE IF NOT EXISTS feed_filter_presets (
    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    name TEXT NOT NULL,
    title TEXT NOT NULL DEFAULT '',
    text TEXT NOT NULL DEFAULT '',
    createdAt INTEGER NOT NULL DEFAULT 0,
    updatedAt INTEGER NOT NULL DEFAULT 0
);
CREATE UNIQUE INDEX IF NOT EXISTS index_feed_filter_presets_name ON feed_filter_presets(name);
CREATE TABLE IF NOT EXISTS extended_filters (
    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    filterId INTEGER NOT NULL,
    appPackages TEXT NOT NULL,
    categories TEXT NOT NULL,
    priorities TEXT NOT NULL,
    origins TEXT NOT NULL,
    deviceIds TEXT NOT NULL,
    channelIds TEXT NOT NULL,
    isGrouping TEXT NOT NULL,
    FOREIGN KEY(filterId) REFERENCES feed_filter_presets(id) ON UPDATE NO ACTION ON DELETE CASCADE
);
CREATE INDEX IF NOT EXISTS index_extended_filters_filterId ON extended_filters(filterId);
CREATE TABLE IF NOT EXISTS stateFilters (
    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    filterId INTEGER NOT NULL,
    states TEXT NOT NULL,
    keep INTEGER NOT NULL,
    behaviors TEXT NOT NULL,
    FOREIGN KEY(filterId) REFERENCES feed_filter_presets(id) ON UPDATE NO ACTION ON DELETE CASCADE
);
CREATE INDEX IF NOT EXISTS index_stateFilters_filterId ON stateFilters(filterId);
