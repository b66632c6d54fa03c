CREATE TABLE IF NOT EXISTS text_filters (
    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    filterId INTEGER NOT NULL,
    orIndex INTEGER NOT NULL,
    title TEXT NOT NULL,
    text TEXT NOT NULL,
    FOREIGN KEY(filterId) REFERENCES feed_filter_presets(id) ON UPDATE NO ACTION ON DELETE CASCADE
);
CREATE INDEX IF NOT EXISTS index_text_filters_filterId ON text_filters(filterId);
CREATE INDEX IF NOT EXISTS index_text_filters_filterId_orIndex ON text_filters(filterId, orIndex);
CREATE UNIQUE INDEX IF NOT EXISTS index_text_filters_filterId_orIndex_title ON text_filters(filterId, orIndex, title);
INSERT INTO text_filters (filterId, orIndex, title, text)
SELECT id, 0, title, text FROM feed_filter_presets WHERE title != '' OR text != '';
ALTER TABLE feed_filter_presets DROP COLUMN title;
ALTER TABLE feed_filter_presets DROP COLUMN text;
