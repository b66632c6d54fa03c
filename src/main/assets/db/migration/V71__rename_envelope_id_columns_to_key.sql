ALTER TABLE outbound_envelopes RENAME COLUMN envelopeId TO envelopeKey;
ALTER TABLE inbound_envelopes RENAME COLUMN envelopeId TO envelopeKey;
DROP INDEX IF EXISTS index_outbound_envelopes_envelopeId;
DROP INDEX IF EXISTS index_inbound_envelopes_envelopeId;
CREATE INDEX IF NOT EXISTS index_outbound_envelopes_envelopeKey ON outbound_envelopes(envelopeKey);
CREATE INDEX IF NOT EXISTS index_inbound_envelopes_envelopeKey ON inbound_envelopes(envelopeKey);
