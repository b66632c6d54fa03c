-- byteSize is the size of the chunk stored in the row.
UPDATE resources SET byteSize = length(content) WHERE byteSize != length(content);
