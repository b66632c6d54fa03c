INSERT OR IGNORE INTO app_schema_migrations(version, name, checksum, applied_at_ms, success) VALUES
    (54, 'V54__add_feed_filter_presets.sql', 'add-feed-filter-presets-v1', CAST(strftime('%s','now') AS INTEGER) * 1000, 1),
    (55, 'V55__add_specific_behaviors.sql', 'add-specific-behaviors-v1', CAST(strftime('%s','now') AS INTEGER) * 1000, 1),
    (56, 'V56__drop_timestamps_from_filters_and_behaviors.sql', 'drop-timestamps-from-filters-and-behaviors-v1', CAST(strftime('%s','now') AS INTEGER) * 1000, 1),
    (57, 'V57__add_applied_behavior_to_notifications.sql', 'add-applied-behavior-to-notifications-v1', CAST(strftime('%s','now') AS INTEGER) * 1000, 1),
    (58, 'V58__add_applied_behavior_filter_to_presets.sql', 'add-applied-behavior-filter-to-presets-v1', CAST(strftime('%s','now') AS INTEGER) * 1000, 1),
    (59, 'V59__remove_notifications_big_picture_hash.sql', 'remove-notifications-big-picture-hash-v1', CAST(strftime('%s','now') AS INTEGER) * 1000, 1);
