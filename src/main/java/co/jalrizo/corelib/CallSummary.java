/*
 * Serializable holder for call details; the list stays null until assigned.
 */
package co.jalrizo.corelib;

import java.io.Serializable;
import java.util.ArrayList;

public class CallSummary implements Serializable
{
    static final long serialVersionUID = -3726230178200297383L;
	
	public ArrayList<CallDetail> callDetailList;

	public CallSummary()
    {
    }
}
