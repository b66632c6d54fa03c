-- Versions 61 to 86 without a ledger row get one; rows already recorded are kept.
WITH RECURSIVE versions(v) AS (SELECT 61 UNION ALL SELECT v + 1 FROM versions WHERE v < 86)
INSERT OR IGNORE INTO app_schema_migrations(version, name, checksum, applied_at_ms, success)
SELECT v, 'V' || v || '__asset_migration.sql', 'asset-migration-v' || v, CAST(strftime('%s','now') AS INTEGER) * 1000, 1
FROM versions;
