ALTER TABLE feed_filter_presets ADD COLUMN origin TEXT NOT NULL DEFAULT 'user';
ALTER TABLE specific_behaviors ADD COLUMN origin TEXT NOT NULL DEFAULT 'user';
