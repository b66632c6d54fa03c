-- State clauses can also match the ids of the behaviors applied to notifications.
ALTER TABLE stateFilters ADD COLUMN behaviorIds TEXT NOT NULL DEFAULT '';
