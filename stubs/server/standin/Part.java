// A stand-in for the game's server, which can't be had: the messages of one group of jobs.
package standin;

import java.io.DataInputStream;
import java.io.IOException;

/** Answers one group of the client's messages; StandInServer asks each part in turn. */
interface Part {
    /** Returns false for a message id this part does not take. */
    boolean handle(StandInServer.Session session, short id, DataInputStream in) throws IOException;

    /** Called once the session's role has entered the game (after 305), for what is pushed then. */
    default void entered(StandInServer.Session session) throws IOException {
    }

    /** Called when the connection of a session in the game ends (false) or a new one resumes it (10005). */
    default void connected(StandInServer.Session session, boolean open) throws IOException {
    }
}
