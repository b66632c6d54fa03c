ALTER TABLE extended_filters RENAME COLUMN actionMode TO hasActions;
ALTER TABLE extended_filters RENAME COLUMN actionLabels TO actions;
