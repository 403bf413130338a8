package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.HttpSessionCollection;
import com.tangosol.coherence.servlet.HttpSessionModel;
import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.util.Base;
import com.tangosol.util.FilterEnumerator;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
* Component for javax.servlet.http.HttpServletRequestWrapper.
*/
public class HttpServletRequestWrapper
        extends javax.servlet.http.HttpServletRequestWrapper
    {
    // ----- constructors -----

    /**
     * Construct an HttpServletRequestWrapper.
     *
     * @param helper     the SessionHelper
     * @param req        the HttpServletRequest being wrapped
     * @param res        the HttpServletResponse that could be wrapped
     * @param sSessionId the sessionId for the request
     * @param fCookie    true if the sessionId was provided via a cookie
     * @param fUrl       true if the sessionId was provided via a URL path info
     */
    public HttpServletRequestWrapper(SessionHelper helper, HttpServletRequest req,
                                     HttpServletResponse res, String   sSessionId,
                                     boolean          fCookie, boolean  fUrl)
        {
        // The response may be null. In that case getSession(true, true) throws
        // IllegalStateException rather than creating a session whose cookie cannot be written.
        super(req);
        m_helper     = helper;
        m_res = res;
        m_sSessionId = sSessionId;
        m_fCookie    = fCookie;
        m_fUrl       = fUrl;
        }


    // ----- API methods -----

    /**
     * Returns the value of the named attribute as an object, or null if no
     * attribute of the given name exists.
     *
     * @param sName  name of the desired attribute
     *
     * @return  an object containing the value of the attribute, or null if no
     *          attribute exists matching the given name.
     */
    public Object getAttribute(String sName)
        {
        // A null name throws NullPointerException here. The fixed name "coherence-test" returns
        // itself, whatever attributes the wrapped request holds.
        if (sName.equals("coherence-test"))
            {
            return sName;
            }

        // Every other name is read straight from the wrapped request.
        return getRequest().getAttribute(sName);
        }

    /**
     * Returns an Enumeration containing the names of the attributes available
     * to this request.  This method returns an empty Enumeration if the request
     * has no attributes available to it.
     *
     * @return  enum of strings containing the names of the request's attributes
     */
    public Enumeration getAttributeNames()
        {
        // Names are filtered through SessionHelper.NAME_FILTER, so callers see only the names that
        // filter accepts.
        return new FilterEnumerator(getHttpServletRequest().getAttributeNames(),
                SessionHelper.NAME_FILTER);
        }

    /**
     * Return the session identifier provided for this request.
     *
     * @return  the session identifier provided for this request.
     */
    public String getRequestedSessionId()
        {
        // This returns the id captured at construction, not the one the wrapped container request
        // would report.
        return m_sSessionId;
        }

    /**
     * Return the current HttpSession associated with this request.  If there is
     * no current session, create a new session.
     *
     * @return  the HttpSession associated with this request.
     */
    public HttpSession getSession()
        {
        return getSession(true);
        }

    /**
     * Return the current HttpSession associated with this request, creating it if
     * one did not previously exist and the fCreate parameter specifies such an
     * action.
     *
     * @param fCreate indicates if a session should be created if it does not yet
     *                exist
     *
     * @return  the HttpSession associated with this request.
     */
    public HttpSession getSession(boolean fCreate)
        {
        // When the caller does not say otherwise, whether a cookie is written follows the helper's
        // isSessionIdCookieEnabled setting.
        return getSession(fCreate, getSessionHelper().isSessionIdCookieEnabled());
        }

    /**
     * Return the current HttpSession associated with this request, creating it if
     * one did not previously exist and the fCreate parameter specifies such an
     * action.
     *
     * @param fCreate indicates if a session should be created if it does not yet
     *                exist
     * @param fCookie indicates if a cookie containing the sessionId should be
     *                returned to the browser
     *
     * @return  the HttpSession associated with this request, or null if no such
     *          session exists.
     */
    public HttpSession getSession(boolean fCreate, boolean fCookie)
        {
        HttpServletRequest req     = getHttpServletRequest();
        HttpServletResponse res     = getHttpServletResponse();
        SessionHelper        helper  = getSessionHelper();
        boolean              fNew    = false;
        boolean              fInvalid = false;
        HttpSession          session;


        // query the container's own session first; any failure is ignored
        try {getHttpServletRequest().getSession(false);}
        catch (RuntimeException e) {}


        // retrieve the session from cached information
        helper.onGetHttpSession(this);
        // This is the session cached for this request by an earlier call, or null on the first
        // call.
        session = helper.getHttpSession(req);
        if (session != null)
            {
            // there is a cached session;  determine if it is OK to use it

            HttpSessionCollection collection = helper.getHttpSessionCollection();
            String                sId        = session.getId();

            // A cached session is reused only while the collection still reports it as existing.
            if (collection.isExistent(sId))
                {
                // the session is in the collection's domain of existence

                if (!collection.isOwned(sId))
                    {
                    // the session is not currently owned by this node;  go
                    // through the motions of obtaining ownership

                    collection.enter(sId, true);

                    // The model may be null, so it is touched only when present.
                    HttpSessionModel model = collection.get(sId);
                    if (model != null)
                        {
                        model.touch();
                        }

                    // The cached object is replaced by the one the helper ensures for this id, and
                    // cached again for later calls in this request.
                    session = helper.ensureHttpSession(sId);
                    helper.setHttpSession(req, session);
                    }
                }
            else
                {
                // the session is no longer in the collection's domain of existence,
                // and thus does not exist

                fInvalid = true;
                // The cache is cleared and fInvalid is set, so the requested-id fallback below
                // cannot revive an id just found gone.
                session  = null;
                helper.setHttpSession(req, session);

                try
                    {
                    // The container's own session is invalidated as well. Any failure while doing
                    // so is ignored so that the lookup can continue.
                    HttpSession sessionExt = getHttpServletRequest().getSession(false);
                    if (sessionExt != null)
                        {
                        sessionExt.invalidate();
                        }
                    }
                catch (RuntimeException e) {}
                }
            }

            // This path also runs when nothing was cached. It reuses the requested id only if the
            // collection says that id exists.
            if (session == null && !fInvalid)
                {
                String sId = getRequestedSessionId();

                // check if the requested session id refers to an existing
                // session

                if (helper.getHttpSessionCollection().isExistent(sId))
                    {
                    session = helper.ensureHttpSession(sId);
                    helper.setHttpSession(req, session);
                    }
                }

        // A new session is created only when the caller asks for one. Otherwise null is returned.
        if (session == null && fCreate)
            {
            if (fCookie)
                {
                // The response checks apply only when a cookie will be written. With fCookie
                // false, a session can be created with no response.
                if (res == null)
                    {
                    throw new IllegalStateException("Failed to create a new "
                            + "session because the response object is not yet "
                            + "available");
                    }

                // A committed response blocks creation only in strict mode. Otherwise the session
                // is created even though its cookie may not reach the client.
                if (res.isCommitted() && helper.isStrict())
                    {
                    throw new IllegalStateException("Failed to create a new "
                            + "session because the response was already committed");
                    }
                }

            session = helper.createHttpSession();
            helper.setHttpSession(req, session);
            fNew = true;
            }

        if (fCookie && session != null)
            {
            // The cookie is encoded for existing sessions too. fNew tells the helper whether this
            // session was created by this call.
            helper.encodeCookie(this, res, session.getId(), fNew);
            }

        return session;
        }

    /**
     * Returns a boolean indicating whether the requested session ID was conveyed
     * to the server as a cookie.
     *
     * @return  true if the requested session ID came through a cookie
     */
    public boolean isRequestedSessionIdFromCookie()
        {
        return m_fCookie;
        }

    /**
     * Return true if the session has been assigned via a URL;  false otherwise.
     *
     * @return  whether the session is associated with a URL
     */
    public boolean isRequestedSessionIdFromURL()
        {
        return m_fUrl;
        }

    /**
     * Return true if the session is associated with a URL;  false otherwise.
     *
     * @return  whether the session is associated with a URL
     */
    public boolean isRequestedSessionIdFromUrl()
        {
        return isRequestedSessionIdFromURL();
        }

    /**
     * Checks whether the requested session ID is valid for the current context.
     *
     * @return  true if the requested session ID is valid for the current
     *          context; false otherwise.
     */
    public boolean isRequestedSessionIdValid()
        {
        // Validity is judged by the collection, not by the container's own session handling.
        return getSessionHelper().getHttpSessionCollection().isExistent(
                getRequestedSessionId());
        }


    // ----- Request extensions -----

    /**
     * Changes the session Id of the session associated with this HTTP request.
     *
     * @return the new session id, or null if there is no session associated
     *         with the request.
     */
    public String changeSessionId()
        {
        // This never creates a session. With no session, null is returned and no id changes.
        HttpSession session = getSession(false);
        if (session != null)
            {
            // The new id comes from the helper. A null second argument is passed through as is.
            return getSessionHelper().updateSessionId(session.getId(), null);
            }

        return null; 
        }


    // ---- Object-based APIs -----

    /**
     * Returns a String description of the component.
     *
     * @return  the description of the component
     */
    public String toString()
        {
        // The description is indented two spaces under the version header.
        return "HttpServletRequestWrapper (2.3)\n" + Base.indentString(getDescription(), "  ");
        }

    /**
     * Build a description of the wrapper.
     *
     * @return  a description of the wrapper
     */
    protected String getDescription()
        {
        StringBuilder sb = new StringBuilder();
        sb.append("HttpServletRequest=").append(
                Base.indentString(String.valueOf(getHttpServletRequest()), "  ", false));
        return sb.toString();
        }


    // ----- accessors -----

    /**
     * Return a reference to the SessionHelper.
     *
     * @return a reference to the SessionHelper
     */
    public SessionHelper getSessionHelper()
        {
        return m_helper;
        }

    /**
     * Return a reference to the HttpServletRequest being wrapped.
     *
     * @return a reference to the HttpServletRequest being wrapped
     */
    public HttpServletRequest getHttpServletRequest()
        {
        return (HttpServletRequest) getRequest();
        }

    /**
     * Return a reference to the HttpServletResponse (may be wrapped).
     *
     * @return a reference to the HttpServletResponse (may be wrapped)
     */
    public HttpServletResponse getHttpServletResponse()
        {
        return m_res;
        }


    // ----- data fields -----

    /**
     * Session helper.
     */
    private SessionHelper m_helper;

    /**
     * HttpServletResponse, could be wrapped.
     */
    protected HttpServletResponse m_res;

    /**
     * SessionId
     */
    private String m_sSessionId;

    /**
     * Cookie state.
     */
    private boolean m_fCookie;

    /**
     * URL state.
     */
    private boolean m_fUrl;
    }
