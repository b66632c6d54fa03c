CREATE TABLE IF NOT EXISTS specific_behaviors (
    id TEXT NOT NULL,
    orderInList INTEGER NOT NULL,
    name TEXT NOT NULL,
    enabled INTEGER NOT NULL,
    stopOnMatch INTEGER NOT NULL,
    filterId INTEGER NOT NULL,
    handling TEXT NOT NULL,
    repostPriorityOverride TEXT,
    syncDirective TEXT NOT NULL,
    keepUntilManual INTEGER NOT NULL,
    createdAt INTEGER NOT NULL DEFAULT 0,
    updatedAt INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY(id),
    FOREIGN KEY(filterId) REFERENCES feed_filter_presets(id) ON UPDATE NO ACTION ON DELETE RESTRICT
);
CREATE INDEX IF NOT EXISTS index_specific_behaviors_orderInList ON specific_behaviors(orderInList);
CREATE INDEX IF NOT EXISTS index_specific_behaviors_filterId ON specific_behaviors(filterId);
CREATE UNIQUE INDEX IF NOT EXISTS index_specific_behaviors_name ON specific_behaviors(name);
