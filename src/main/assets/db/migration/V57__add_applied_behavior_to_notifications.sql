-- A notification keeps the id of the behavior applied to it; deleting the behavior clears it.
ALTER TABLE notifications ADD COLUMN appliedBehaviorId TEXT REFERENCES specific_behaviors(id) ON UPDATE NO ACTION ON DELETE SET NULL;
CREATE INDEX IF NOT EXISTS index_notifications_appliedBehaviorId ON notifications(appliedBehaviorId);
