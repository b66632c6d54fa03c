UPDATE feed_filter_presets SET origin = 'system' WHERE name = 'Noti-Clean Pin + Repost';
UPDATE specific_behaviors SET origin = 'system' WHERE id = 'system-noti-clean-repost-pin';
