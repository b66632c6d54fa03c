-- The shipped system behaviors that ignore notifications with no title, no body and no actions,
-- and group summary notifications (ShippedBehaviorPresetCatalog.SYSTEM_PRESETS).
INSERT OR IGNORE INTO feed_filter_presets (name, origin) VALUES ('Ignore No Title/No Body', 'system');
INSERT OR IGNORE INTO feed_filter_presets (name, origin) VALUES ('Ignore Group Notifications', 'system');
INSERT INTO extended_filters (filterId, orIndex, appPackages, categories, priorities, origins, deviceIds, channelIds, hasActions, actions, isGrouping)
SELECT id, 0, '', '', '', '', '', '', 'NO_ACTIONS', '', '' FROM feed_filter_presets
WHERE name = 'Ignore No Title/No Body' AND NOT EXISTS (SELECT 1 FROM extended_filters WHERE filterId = feed_filter_presets.id);
INSERT INTO extended_filters (filterId, orIndex, appPackages, categories, priorities, origins, deviceIds, channelIds, hasActions, actions, isGrouping)
SELECT id, 0, '', '', '', '', '', '', '', '', 'IS_GROUPING' FROM feed_filter_presets
WHERE name = 'Ignore Group Notifications' AND NOT EXISTS (SELECT 1 FROM extended_filters WHERE filterId = feed_filter_presets.id);
INSERT INTO text_filters (filterId, orIndex, title, text)
SELECT id, 0, '(?=blank)', '(?=blank)' FROM feed_filter_presets
WHERE name = 'Ignore No Title/No Body' AND NOT EXISTS (SELECT 1 FROM text_filters WHERE filterId = feed_filter_presets.id);
INSERT OR IGNORE INTO specific_behaviors (id, orderInList, name, origin, enabled, stopOnMatch, filterId, handling, repostPriorityOverride, syncDirective, keepUntilManual)
SELECT 'system-ignore-no-title-no-body', 1, 'No Title/No Body', 'system', 1, 1, id, 'IGNORE', NULL, 'FOLLOW_DEFAULT', 0
FROM feed_filter_presets WHERE name = 'Ignore No Title/No Body';
INSERT OR IGNORE INTO specific_behaviors (id, orderInList, name, origin, enabled, stopOnMatch, filterId, handling, repostPriorityOverride, syncDirective, keepUntilManual)
SELECT 'system-ignore-group-notifications', 2, 'Group Notifications', 'system', 1, 1, id, 'IGNORE', NULL, 'FOLLOW_DEFAULT', 0
FROM feed_filter_presets WHERE name = 'Ignore Group Notifications';
