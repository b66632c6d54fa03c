ALTER TABLE outbound_envelopes RENAME COLUMN line TO priority;
DROP INDEX IF EXISTS index_outbound_envelopes_line_state_nextRetryAt;
CREATE INDEX IF NOT EXISTS index_outbound_envelopes_priority_state_nextRetryAt ON outbound_envelopes(priority, state, nextRetryAt);
