/*
 * Holds a string and a nullable Boolean as public fields, in a pair that Java serialization can
 * write.
 */
package co.jalrizo.corelib;

import java.io.Serializable;

public class SerializablePair implements Serializable {
    private static final long serialVersionUID = 1L;
    
    public String      first;
    public Boolean     second;
    
    public SerializablePair(String first, Boolean second) {
        this.first = first;
        this.second = second;
    }
}
