-- The state clause table gets the snake_case name of its sibling clause tables.
ALTER TABLE stateFilters RENAME TO state_filters;
