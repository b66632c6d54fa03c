ALTER TABLE notifications DROP COLUMN channelName;
