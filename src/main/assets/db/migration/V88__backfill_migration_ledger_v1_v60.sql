-- Versions 1 to 60 without a ledger row get one, named like backfillLegacyMigrationHistory names
-- them; rows already recorded are kept.
WITH RECURSIVE versions(v) AS (SELECT 1 UNION ALL SELECT v + 1 FROM versions WHERE v < 60)
INSERT OR IGNORE INTO app_schema_migrations(version, name, checksum, applied_at_ms, success)
SELECT v, 'V' || substr('0' || v, -2, 2) || '__legacy_room_inline', 'legacy-room-inline-v' || v, CAST(strftime('%s','now') AS INTEGER) * 1000, 1
FROM versions;
