-- The filter presets of the shipped defaults carry the catalog's names.
UPDATE feed_filter_presets SET name = '(!) Transport : Ignore'
WHERE id = (SELECT filterId FROM specific_behaviors WHERE id = 'default-transport-ignore');
UPDATE feed_filter_presets SET name = '(!) Message • External : Repost • Keep'
WHERE id = (SELECT filterId FROM specific_behaviors WHERE id = 'default-external-repost-keep-max');
UPDATE feed_filter_presets SET name = '(!) Message • Local : Store • Force out'
WHERE id = (SELECT filterId FROM specific_behaviors WHERE id = 'default-local-msg-store-force-out');
