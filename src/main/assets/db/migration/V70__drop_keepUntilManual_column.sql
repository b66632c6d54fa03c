ALTER TABLE notifications DROP COLUMN keepUntilManual;
