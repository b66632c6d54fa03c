-- Hand-edited translations are final: they are ready, never pending or failed.
UPDATE gui_translations SET translation_state = 'ready' WHERE source_type = 'manual' AND translation_state != 'ready';
