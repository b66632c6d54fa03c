-- Envelopes that point at neither a notification nor a resource carry nothing to send or show.
DELETE FROM outbound_envelopes WHERE notificationId IS NULL AND resourceId IS NULL;
DELETE FROM inbound_envelopes WHERE notificationId IS NULL AND resourceId IS NULL;
-- The clean-up of stale envelopes goes by their age; rows from before have none and count as old.
ALTER TABLE outbound_envelopes ADD COLUMN createdAt INTEGER NOT NULL DEFAULT 0;
ALTER TABLE inbound_envelopes ADD COLUMN createdAt INTEGER NOT NULL DEFAULT 0;
