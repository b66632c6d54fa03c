ALTER TABLE feed_filter_presets DROP COLUMN createdAt;
ALTER TABLE feed_filter_presets DROP COLUMN updatedAt;
ALTER TABLE specific_behaviors DROP COLUMN createdAt;
ALTER TABLE specific_behaviors DROP COLUMN updatedAt;
