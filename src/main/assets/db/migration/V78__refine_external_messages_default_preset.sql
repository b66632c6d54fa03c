-- External messages are reposted at MAX priority and kept until dismissed by hand.
UPDATE specific_behaviors
SET handling = 'REPOST', repostPriorityOverride = 'MAX', syncDirective = 'FOLLOW_DEFAULT', keepUntilManual = 1
WHERE id = 'default-external-repost-keep-max';
UPDATE extended_filters SET categories = 'msg', origins = 'EXTERNAL'
WHERE filterId = (SELECT filterId FROM specific_behaviors WHERE id = 'default-external-repost-keep-max');
