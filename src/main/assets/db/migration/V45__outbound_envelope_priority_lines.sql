-- Outbound envelopes are sent on priority lines 0 (first) to 2; existing rows go on line 1.
ALTER TABLE outbound_envelopes ADD COLUMN line INTEGER NOT NULL DEFAULT 1;
CREATE INDEX IF NOT EXISTS index_outbound_envelopes_line_state_nextRetryAt ON outbound_envelopes(line, state, nextRetryAt);
