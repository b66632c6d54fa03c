ALTER TABLE notifications ADD COLUMN channelName TEXT;
