-- An outbound envelope pointed at chunk 0 of its resource and carried its chunk number; it now
-- points at the row of its own chunk, and the chunk columns go.
UPDATE outbound_envelopes
SET resourceId = (
    SELECT own.id
    FROM resources AS first
    JOIN resources AS own ON own.hash = first.hash AND own.chunk = outbound_envelopes.chunk
    WHERE first.id = outbound_envelopes.resourceId
)
WHERE resourceId IS NOT NULL AND chunk IS NOT NULL AND chunk > 0;
DROP INDEX IF EXISTS index_outbound_envelopes_networkId_chunk;
DROP INDEX IF EXISTS index_outbound_envelopes_networkId_resourceId_chunk;
-- The outbound table is built again without chunk; nextRetryAt becomes nullable, as acknowledged and
-- rejected rows clear it.
CREATE TABLE outbound_envelopes_new (
    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    networkId TEXT NOT NULL,
    envelopeId TEXT NOT NULL,
    notificationId INTEGER,
    resourceId INTEGER,
    state TEXT NOT NULL,
    attemptCount INTEGER NOT NULL,
    nextRetryAt INTEGER,
    inFlightUntil INTEGER,
    lastAttemptAt INTEGER,
    outboundLastFallbackTier INTEGER,
    error TEXT,
    createdAt INTEGER NOT NULL DEFAULT 0,
    priority INTEGER NOT NULL DEFAULT 1,
    FOREIGN KEY(notificationId) REFERENCES notifications(id) ON UPDATE NO ACTION ON DELETE CASCADE,
    FOREIGN KEY(resourceId) REFERENCES resources(id) ON UPDATE NO ACTION ON DELETE SET NULL
);
INSERT INTO outbound_envelopes_new (id, networkId, envelopeId, notificationId, resourceId, state, attemptCount,
    nextRetryAt, inFlightUntil, lastAttemptAt, outboundLastFallbackTier, error, createdAt, priority)
SELECT id, networkId, envelopeId, notificationId, resourceId, state, attemptCount,
    nextRetryAt, inFlightUntil, lastAttemptAt, outboundLastFallbackTier, error, createdAt, priority
FROM outbound_envelopes;
DROP TABLE outbound_envelopes;
ALTER TABLE outbound_envelopes_new RENAME TO outbound_envelopes;
CREATE INDEX IF NOT EXISTS index_outbound_envelopes_networkId_state_nextRetryAt ON outbound_envelopes(networkId, state, nextRetryAt);
CREATE INDEX IF NOT EXISTS index_outbound_envelopes_priority_state_nextRetryAt ON outbound_envelopes(priority, state, nextRetryAt);
CREATE INDEX IF NOT EXISTS index_outbound_envelopes_inFlightUntil ON outbound_envelopes(inFlightUntil);
CREATE INDEX IF NOT EXISTS index_outbound_envelopes_envelopeId ON outbound_envelopes(envelopeId);
CREATE INDEX IF NOT EXISTS index_outbound_envelopes_notificationId ON outbound_envelopes(notificationId);
CREATE INDEX IF NOT EXISTS index_outbound_envelopes_resourceId ON outbound_envelopes(resourceId);
CREATE UNIQUE INDEX IF NOT EXISTS index_outbound_envelopes_networkId_notificationId ON outbound_envelopes(networkId, notificationId);
CREATE UNIQUE INDEX IF NOT EXISTS index_outbound_envelopes_networkId_envelopeId ON outbound_envelopes(networkId, envelopeId);
CREATE UNIQUE INDEX IF NOT EXISTS index_outbound_envelopes_networkId_resourceId ON outbound_envelopes(networkId, resourceId);
DROP INDEX IF EXISTS index_inbound_envelopes_networkId_chunk;
DROP INDEX IF EXISTS index_inbound_envelopes_networkId_resourceId_chunk;
ALTER TABLE inbound_envelopes DROP COLUMN chunk;
CREATE UNIQUE INDEX IF NOT EXISTS index_inbound_envelopes_networkId_resourceId ON inbound_envelopes(networkId, resourceId);
