/*
 * Holds an EventId and two flags and is serializable. ProcessTask is true unless the two-argument
 * constructor says otherwise. Complete starts false and changes only through MarkComplete. The
 * constructors and setters are package-private, so only code in this package can create or change
 * an instance.
 */
package co.jalrizo.corelib;

import java.io.Serializable;

public class SessionTalkEvent implements Serializable {
    private EventId mId;
    private boolean mProcessTask;
    private boolean mComplete;

    SessionTalkEvent(EventId id)
    {
        mId = id;
        mProcessTask = true;
        mComplete = false;
    }

    SessionTalkEvent(EventId id, boolean process)
    {
        mId = id;
        mProcessTask = process;
        mComplete = false;
    }

    public EventId Id()
    {
        return  mId;
    }

    boolean ProcessTask()
    {
        return mProcessTask;
    }

    void SetProcessTask(boolean process)
    {
        mProcessTask = process;
    }

    boolean Complete()
    {
        return mComplete;
    }

    void MarkComplete(boolean complete)
    {
        mComplete = complete;
    }

}
