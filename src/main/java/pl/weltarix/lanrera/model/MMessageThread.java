package pl.weltarix.lanrera.model;

/**
 * Class representing a message thread
 */
public class MMessageThread {

    /**
     * Fixed at construction; messages point to their thread through m_ParentThread.
     */
    public final String aThreadId;

    public MMessageThread(String threadId) {
        this.aThreadId = threadId;
    }

}
