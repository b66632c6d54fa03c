-- The language tables take the names the app's entities use: camelCase columns, the language
-- table gui_languages keyed by tag; a translation goes with its language, not with its element.
CREATE TABLE gui_translations_new (
    elementKey TEXT NOT NULL,
    languageCode TEXT NOT NULL,
    text TEXT,
    sourceType TEXT NOT NULL,
    translationState TEXT NOT NULL,
    updatedAt INTEGER NOT NULL,
    PRIMARY KEY(elementKey, languageCode),
    FOREIGN KEY(languageCode) REFERENCES gui_languages(tag) ON UPDATE NO ACTION ON DELETE CASCADE
);
INSERT INTO gui_translations_new (elementKey, languageCode, text, sourceType, translationState, updatedAt)
SELECT element_key, language_code, text, source_type, translation_state, updated_at FROM gui_translations;
DROP TABLE gui_translations;
ALTER TABLE gui_translations_new RENAME TO gui_translations;
CREATE INDEX IF NOT EXISTS index_gui_translations_languageCode ON gui_translations(languageCode);
ALTER TABLE installed_languages RENAME TO gui_languages;
ALTER TABLE gui_languages RENAME COLUMN code TO tag;
ALTER TABLE gui_languages RENAME COLUMN display_name TO displayName;
ALTER TABLE gui_languages RENAME COLUMN native_name TO nativeName;
ALTER TABLE gui_languages RENAME COLUMN is_base TO isBase;
ALTER TABLE gui_languages RENAME COLUMN installed_at TO installedAt;
ALTER TABLE gui_languages RENAME COLUMN source_dictionary_version TO sourceDictionaryVersion;
ALTER TABLE gui_elements RENAME COLUMN context_description TO contextDescription;
ALTER TABLE gui_elements RENAME COLUMN android_resource_id TO androidResourceId;
ALTER TABLE gui_elements RENAME COLUMN seed_android_resource_id TO seedAndroidResourceId;
ALTER TABLE gui_elements RENAME COLUMN english_text TO englishText;
ALTER TABLE gui_elements RENAME COLUMN source_type TO sourceType;
ALTER TABLE gui_elements RENAME COLUMN seed_context_description TO seedContextDescription;
