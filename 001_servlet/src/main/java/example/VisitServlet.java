/*
 * Answers each GET with the requested session id and whether it is valid, then reports no session,
 * invalidates the session, or counts one more visit and optionally sets the timeout before showing
 * the session's id, class, visit count and timeout.
 */
package example;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Counts the visits of a session and shows its id; ?timeout=N sets the
 * session's timeout to N seconds, ?invalidate ends the session.
 */
public class VisitServlet
        extends HttpServlet
    {
    protected void doGet(HttpServletRequest req, HttpServletResponse res)
            throws IOException
        {
        res.setContentType("text/plain");
        // Read before getSession, so the line shows the id the client sent rather than any id the
        // call below creates.
        String      sLine   = "requested=" + req.getRequestedSessionId() + " valid=" + req.isRequestedSessionIdValid();
        // With ?invalidate no new session is created, so an invalidate request that has no live
        // session prints "no session" instead of creating a session just to end it.
        HttpSession session = req.getSession(req.getParameter("invalidate") == null);
        if (session == null)
            {
            res.getWriter().println(sLine + " no session");
            return;
            }
        if (req.getParameter("invalidate") != null)
            {
            session.invalidate();
            res.getWriter().println(sLine + " invalidated=" + session.getId());
            return;
            }

        Integer cVisits = (Integer) session.getAttribute("visits");
        // The first visit stores 1; a session holding 2 moves to 3.
        cVisits = cVisits == null ? 1 : cVisits + 1;
        // The new Integer must be stored again, because the one read above cannot be changed in
        // place.
        session.setAttribute("visits", cVisits);
        String sTimeout = req.getParameter("timeout");
        if (sTimeout != null)
            {
            // The visit is already stored, so a timeout that is not a number still counts the
            // visit before parseInt throws.
            session.setMaxInactiveInterval(Integer.parseInt(sTimeout));
            }

        PrintWriter out = res.getWriter();
        out.println(sLine);
        out.println("session=" + session.getId() + " (" + session.getClass().getSimpleName() + ") new="
                + session.isNew() + " visits=" + cVisits + " timeout=" + session.getMaxInactiveInterval());
        }
    }
