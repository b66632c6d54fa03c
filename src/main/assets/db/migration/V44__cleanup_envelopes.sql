-- Envelopes that point at neither a notification nor a resource carry nothing to send or show.
DELETE FROM outbound_envelopes WHERE notificationId IS NULL AND resourceId IS NULL;
DELETE FROM inbound_envelopes WHERE notificationId IS NULL AND resourceId IS NULL;
