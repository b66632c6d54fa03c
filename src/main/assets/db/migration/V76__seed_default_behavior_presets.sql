-- The shipped default presets (ShippedBehaviorPresetCatalog.DEFAULT_PRESETS), appended after the
-- user's behaviors; MIGRATION_75_76 then moves them to the top.
INSERT OR IGNORE INTO feed_filter_presets (name, origin) VALUES ('(!) Transport : Ignore', 'user');
INSERT OR IGNORE INTO feed_filter_presets (name, origin) VALUES ('(!) Message • External : Repost • Keep', 'user');
INSERT OR IGNORE INTO feed_filter_presets (name, origin) VALUES ('(!) Message • Local : Store • Force out', 'user');
INSERT INTO extended_filters (filterId, orIndex, appPackages, categories, priorities, origins, deviceIds, channelIds, hasActions, actions, isGrouping)
SELECT id, 0, '', 'transport', '', '', '', '', '', '', '' FROM feed_filter_presets
WHERE name = '(!) Transport : Ignore' AND NOT EXISTS (SELECT 1 FROM extended_filters WHERE filterId = feed_filter_presets.id);
INSERT INTO extended_filters (filterId, orIndex, appPackages, categories, priorities, origins, deviceIds, channelIds, hasActions, actions, isGrouping)
SELECT id, 0, '', 'msg', '', 'EXTERNAL', '', '', '', '', '' FROM feed_filter_presets
WHERE name = '(!) Message • External : Repost • Keep' AND NOT EXISTS (SELECT 1 FROM extended_filters WHERE filterId = feed_filter_presets.id);
INSERT INTO extended_filters (filterId, orIndex, appPackages, categories, priorities, origins, deviceIds, channelIds, hasActions, actions, isGrouping)
SELECT id, 0, '', 'msg', '', 'LOCAL', '', '', '', '', '' FROM feed_filter_presets
WHERE name = '(!) Message • Local : Store • Force out' AND NOT EXISTS (SELECT 1 FROM extended_filters WHERE filterId = feed_filter_presets.id);
INSERT OR IGNORE INTO specific_behaviors (id, orderInList, name, origin, enabled, stopOnMatch, filterId, handling, repostPriorityOverride, syncDirective, keepUntilManual)
SELECT 'default-transport-ignore', (SELECT COALESCE(MAX(orderInList), -1) + 1 FROM specific_behaviors WHERE origin != 'system'),
       '(!) Transport', 'user', 1, 1, id, 'IGNORE', NULL, 'FOLLOW_DEFAULT', 0
FROM feed_filter_presets WHERE name = '(!) Transport : Ignore';
INSERT OR IGNORE INTO specific_behaviors (id, orderInList, name, origin, enabled, stopOnMatch, filterId, handling, repostPriorityOverride, syncDirective, keepUntilManual)
SELECT 'default-external-repost-keep-max', (SELECT COALESCE(MAX(orderInList), -1) + 1 FROM specific_behaviors WHERE origin != 'system'),
       '(!) Message • External', 'user', 1, 1, id, 'REPOST', 'MAX', 'FOLLOW_DEFAULT', 1
FROM feed_filter_presets WHERE name = '(!) Message • External : Repost • Keep';
INSERT OR IGNORE INTO specific_behaviors (id, orderInList, name, origin, enabled, stopOnMatch, filterId, handling, repostPriorityOverride, syncDirective, keepUntilManual)
SELECT 'default-local-msg-store-force-out', (SELECT COALESCE(MAX(orderInList), -1) + 1 FROM specific_behaviors WHERE origin != 'system'),
       '(!) Message • Local', 'user', 1, 1, id, 'STORE', NULL, 'FORCE_OUTBOUND_PRIORITY_0', 0
FROM feed_filter_presets WHERE name = '(!) Message • Local : Store • Force out';
