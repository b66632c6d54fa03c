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
ALTER TABLE outbound_envelopes DROP COLUMN chunk;
CREATE UNIQUE INDEX IF NOT EXISTS index_outbound_envelopes_networkId_resourceId ON outbound_envelopes(networkId, resourceId);
DROP INDEX IF EXISTS index_inbound_envelopes_networkId_chunk;
DROP INDEX IF EXISTS index_inbound_envelopes_networkId_resourceId_chunk;
ALTER TABLE inbound_envelopes DROP COLUMN chunk;
CREATE UNIQUE INDEX IF NOT EXISTS index_inbound_envelopes_networkId_resourceId ON inbound_envelopes(networkId, resourceId);
