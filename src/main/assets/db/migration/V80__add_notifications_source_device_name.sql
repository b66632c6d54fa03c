ALTER TABLE notifications ADD COLUMN sourceDeviceName TEXT;
