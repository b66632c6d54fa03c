-- Pending outbound notifications of streams that already have several stored versions are moved to
-- the last priority line, so single notifications are sent first.
UPDATE outbound_envelopes
SET priority = 2
WHERE state = 'pending'
  AND notificationId IN (
      SELECT n.id
      FROM notifications AS n
      WHERE (SELECT COUNT(*) FROM notifications AS v WHERE v.notificationKey = n.notificationKey AND v.deviceId IS n.deviceId) > 1
  );
