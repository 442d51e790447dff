/*
 * Holds one optional string, with null meaning empty. clear and isNull work on that null state.
 */
package com.elvivik.Meckano.util;

public class TextBuffer {
    
    private String buffer = null;
    
    public void clear() {
        buffer = null;
    }
    
    public String getBuffer() {
        return buffer;
    }
    
    public boolean isNull() {
        return buffer == null;
    }
    
    public void setBuffer(String buffer) {
        this.buffer = buffer;
    }
}
