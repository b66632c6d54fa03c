-- The shipped Noti-Clean filter (ShippedBehaviorPresetCatalog): notifications that Noti-Clean
-- itself relays are reposted and kept until dismissed by hand.
INSERT OR IGNORE INTO feed_filter_presets (name, origin) VALUES ('Noti-Clean Pin + Repost', 'user');
INSERT INTO extended_filters (filterId, orIndex, appPackages, categories, priorities, origins, deviceIds, channelIds, hasActions, actions, isGrouping)
SELECT id, 0, '', '', '', 'NOTI_CLEAN', '', '', '', '', '' FROM feed_filter_presets
WHERE name = 'Noti-Clean Pin + Repost'
  AND NOT EXISTS (SELECT 1 FROM extended_filters WHERE filterId = feed_filter_presets.id);
INSERT OR IGNORE INTO specific_behaviors (id, orderInList, name, origin, enabled, stopOnMatch, filterId, handling, repostPriorityOverride, syncDirective, keepUntilManual)
SELECT 'system-noti-clean-repost-pin', 0, 'Noti-Clean', 'user', 1, 1, id, 'REPOST', NULL, 'FOLLOW_DEFAULT', 1
FROM feed_filter_presets WHERE name = 'Noti-Clean Pin + Repost';
