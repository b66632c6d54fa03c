ALTER TABLE notifications ADD COLUMN keepUntilManual INTEGER NOT NULL DEFAULT 0;
ALTER TABLE notifications ADD COLUMN channelId TEXT;
CREATE INDEX IF NOT EXISTS index_notifications_channelId ON notifications(channelId);
