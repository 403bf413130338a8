/*
 * Prints one line to standard output with the session id each time a session is created or
 * destroyed.
 */
package example;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * The application's session listener: prints each session created and destroyed.
 */
public class SessionLog
        implements HttpSessionListener
    {
    public void sessionCreated(HttpSessionEvent evt)
        {
        System.out.println("session created: " + evt.getSession().getId());
        }

    public void sessionDestroyed(HttpSessionEvent evt)
        {
        System.out.println("session destroyed: " + evt.getSession().getId());
        }
    }
