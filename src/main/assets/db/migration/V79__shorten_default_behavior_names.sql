UPDATE specific_behaviors SET name = '(!) Transport' WHERE id = 'default-transport-ignore';
UPDATE specific_behaviors SET name = '(!) Message • External' WHERE id = 'default-external-repost-keep-max';
UPDATE specific_behaviors SET name = '(!) Message • Local' WHERE id = 'default-local-msg-store-force-out';
