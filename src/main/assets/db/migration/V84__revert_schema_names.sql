-- Reverts V82: the DAO and the entity name the table stateFilters.
ALTER TABLE state_filters RENAME TO stateFilters;
