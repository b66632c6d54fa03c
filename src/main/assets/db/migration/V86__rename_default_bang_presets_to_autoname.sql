-- User presets that copied a shipped default's "(!) " name are renamed to their own name without
-- the mark, which stays reserved for the shipped defaults.
UPDATE feed_filter_presets
SET name = substr(name, 5)
WHERE origin = 'user'
  AND name LIKE '(!) %'
  AND id NOT IN (SELECT filterId FROM specific_behaviors WHERE id LIKE 'default-%')
  AND substr(name, 5) NOT IN (SELECT name FROM feed_filter_presets);
