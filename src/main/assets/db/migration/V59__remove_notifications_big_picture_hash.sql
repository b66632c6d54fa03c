-- No big picture hash is stored from here on; only its index can be left over.
DROP INDEX IF EXISTS index_notifications_bigPictureHash;
