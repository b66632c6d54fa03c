-- Rebuilds notifications with its columns in the entity's order; ids are kept, so envelope links
-- stay valid.
CREATE TABLE notifications_new (
    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    notificationKey TEXT NOT NULL,
    deviceId TEXT,
    packageName TEXT NOT NULL,
    postedAt INTEGER NOT NULL,
    capturedAt INTEGER NOT NULL,
    removedAt INTEGER,
    groupKey TEXT,
    isGroup INTEGER NOT NULL,
    title TEXT,
    text TEXT,
    category TEXT,
    priority INTEGER,
    notificationStyle TEXT,
    channelId TEXT,
    notificationColor INTEGER,
    actions TEXT NOT NULL,
    links TEXT NOT NULL,
    debounceRate INTEGER NOT NULL,
    keepUntilManual INTEGER NOT NULL,
    appIconHash TEXT,
    largeIconHash TEXT
);
INSERT INTO notifications_new (
    id, notificationKey, deviceId, packageName, postedAt, capturedAt, removedAt, groupKey, isGroup,
    title, text, category, priority, notificationStyle, channelId, notificationColor, actions, links,
    debounceRate, keepUntilManual, appIconHash, largeIconHash
)
SELECT
    id, notificationKey, deviceId, packageName, postedAt, capturedAt, removedAt, groupKey, isGroup,
    title, text, category, priority, notificationStyle, channelId, notificationColor, actions, links,
    debounceRate, keepUntilManual, appIconHash, largeIconHash
FROM notifications;
DROP TABLE notifications;
ALTER TABLE notifications_new RENAME TO notifications;
CREATE INDEX IF NOT EXISTS index_notifications_notificationKey ON notifications(notificationKey);
CREATE INDEX IF NOT EXISTS index_notifications_packageName ON notifications(packageName);
CREATE INDEX IF NOT EXISTS index_notifications_postedAt ON notifications(postedAt);
CREATE INDEX IF NOT EXISTS index_notifications_notificationKey_deviceId_removedAt_postedAt_id ON notifications(notificationKey, deviceId, removedAt, postedAt, id);
CREATE INDEX IF NOT EXISTS index_notifications_notificationKey_deviceId_id ON notifications(notificationKey, deviceId, id);
CREATE INDEX IF NOT EXISTS index_notifications_appIconHash ON notifications(appIconHash);
CREATE INDEX IF NOT EXISTS index_notifications_largeIconHash ON notifications(largeIconHash);
CREATE INDEX IF NOT EXISTS index_notifications_channelId ON notifications(channelId);
