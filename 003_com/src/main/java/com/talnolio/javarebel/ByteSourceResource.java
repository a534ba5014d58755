package com.talnolio.javarebel;

/**
 * Encodes a key and its byte contents as a DER structure.
 */
public class ByteSourceResource extends Content {

    private byte[] bytes;
    private ResourceKey source;
    
    public ByteSourceResource(ResourceKey source, byte[] bytes) {
        this.bytes = bytes;
        this.source = source;
    }
    
    /**
     * The source key is added before the contents. This fixes the order of the two set members.
     */
    public BinaryContent build() {
        DefaultFileSet file = new DefaultFileSet();
        // Name / key
        file.add(source);
        // Value / contents
        file.add(new ByteArrayContent(bytes));
        return new DerSet(file);
    }

}
