/*
 * Serializable holder for one dial rule: name, match pattern, prefixes and GSM flag.
 */
package co.jalrizo.corelib;

import java.io.Serializable;

public class DialRule implements Serializable {
	
	String name;
	public String matchPattern;
	String prefixRemove;
	String prefixAdd;
	boolean useGSM;

	DialRule(){
	};
	
}
