ALTER TABLE extended_filters ADD COLUMN actionMode TEXT NOT NULL DEFAULT '';
ALTER TABLE extended_filters ADD COLUMN actionLabels TEXT NOT NULL DEFAULT '';
