-- A preset's plain title and text queries become "contains" matchers in the regex form that
-- encodeTextMatchersAsRegex writes.
UPDATE feed_filter_presets SET title = '(?=.*\Q' || title || '\E)' WHERE title != '';
UPDATE feed_filter_presets SET text = '(?=.*\Q' || text || '\E)' WHERE text != '';
