-- A pin holds a stream (key and device) until it is unpinned; streams kept until manual dismissal
-- become pins.
CREATE TABLE IF NOT EXISTS pins (
    notificationKey TEXT NOT NULL,
    deviceId TEXT NOT NULL,
    PRIMARY KEY(notificationKey, deviceId)
);
INSERT OR IGNORE INTO pins (notificationKey, deviceId)
SELECT notificationKey, COALESCE(deviceId, '') FROM notifications WHERE keepUntilManual = 1;
