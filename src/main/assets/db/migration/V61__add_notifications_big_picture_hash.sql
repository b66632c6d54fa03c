ALTER TABLE notifications ADD COLUMN bigPictureHash TEXT;
CREATE INDEX IF NOT EXISTS index_notifications_bigPictureHash ON notifications(bigPictureHash);
