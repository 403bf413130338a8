package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.AbstractHttpSessionCollection;
import com.tangosol.coherence.servlet.HttpSessionCollection;
import com.tangosol.coherence.servlet.HttpSessionModel;
import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.util.Base;
import com.tangosol.util.SimpleEnumerator;

import java.util.Collections;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * The Coherence* Web implementation of the javax.servlet.HttpSession
 * interface.
 */
public class HttpSessionImpl
        extends Base
        implements HttpSession
    {
    // ----- constructors -----

    /**
     * Construct an HttpSessionImpl object with a generated session identifier.
     *
     * @param helper      the session helper this session is associated with
     * @param collection  the session collection to store this session
     */
    public HttpSessionImpl(SessionHelper helper, HttpSessionCollection collection)
        {
        m_helper     = helper;
        m_collection = collection;
        // This constructor registers a new session in the collection and takes its id from that
        // registration.
        m_sId        = collection.create(this).getId();
        }

    /**
     * Construct an HttpSessionImpl object with a given session identifier.
     *
     * @param helper      the session helper this session is associated with
     * @param collection  the session collection to store this session
     * @param sId         the session identifier to use
     */
    public HttpSessionImpl(SessionHelper helper, HttpSessionCollection collection,
                           String sId)
        {
        m_helper     = helper;
        m_collection = collection;
        // This constructor registers nothing. The id is expected to refer to a session the
        // collection already holds.
        m_sId        = sId;
        }


    // ----- API methods -----

    /**
     * Returns the object bound with the specified name in this session, or null
     * if no object is bound under the name.
     *
     * @param sName  a string specifying the name of the object
     *
     * @return  the object with the specified name
     */
    public Object getAttribute(String sName)
        {
        // Each access is bracketed by enter and exit. Exit runs in finally, so ownership stays
        // balanced even when the model check throws.
        enter();
        try
            {
            // Reading an attribute activates the session, not just checks that it is usable.
            return ensureActiveModel().getAttribute(sName);
            }
        finally
            {
            exit();
            }
        }

    /**
     * Returns an Enumeration containing the names of the objects bound to this
     * session.
     *
     * @return  an Enumeration containing the names of the objects bound to this
     *          session
     */
    public Enumeration getAttributeNames()
        {
        // Existence is checked before enter, so a session that no longer exists yields an empty
        // enumeration instead of an IllegalStateException.
        if (getCollection().isExistent(getId()))
            {
            enter();
            try
                {
                // The names are an array snapshot taken while the session is entered. Later
                // changes do not show in the enumeration.
                return new SimpleEnumerator(ensureActiveModel().getAttributeNameArray());
                }
            finally
                {
                exit();
                }
            }
        else
            {
            return Collections.emptyEnumeration();
            }
        }

    /**
     * Returns the time when this session was created, measured in milliseconds
     * since midnight January 1, 1970. This method returns 0 if the session has
     * been invalidated.
     *
     * @return  a long specifying when this session was created
     */
    public long getCreationTime()
        {
        // A session that no longer exists reports 0 instead of throwing.
        if (getCollection().isExistent(getId()))
            {
            enter();
            try
                {
                return ensureActiveModel().getCreationTime();
                }
            finally
                {
                exit();
                }
            }

        return 0L;
        }

    /**
     * Returns a string containing the unique identifier assigned to this
     * session. The identifier is assigned by the servlet container and is
     * implementation dependent.
     *
     * @return  a String containing the unique identifier assigned to this session
     */
    public String getId()
        {
        return m_sId;
        }

    /**
     * Returns the last time the client sent a request associated with this
     * session, as the number of milliseconds since midnight January 1, 1970
     * GMT, and marked by the time the container received the request.
     * Actions that your application takes, such as getting or setting a value
     * associated with the session, do not affect the access time. This method
     * returns 0 if the session has been invalidated.
     *
     * @return  a long representing the last time the client sent a
     *          request associated with this session, expressed in
     *          milliseconds since 1/1/1970 GMT
     */
    public long getLastAccessedTime()
        {
        if (getCollection().isExistent(getId()))
            {
            enter();
            try
                {
                // Only usability is required here. Reading the access time does not activate the
                // session.
                return ensureUsableModel().getLastAccessedTime();
                }
            finally
                {
                exit();
                }
            }

        return 0;
        }

    /**
     * Returns the maximum time interval, in seconds, that the servlet container
     * will keep this session open between client accesses. After this interval,
     * the servlet container will invalidate the session. The maximum time
     * interval can be set with the setMaxInactiveInterval method. A negative
     * time indicates the session should never timeout. This method returns 0
     * if the session has been invalidated.
     *
     * @return  an integer specifying the number of seconds this session remains
     *          open between client requests
     */
    public int getMaxInactiveInterval()
        {
        if (getCollection().isExistent(getId()))
            {
            enter();
            try
                {
                // A session that exists but is not usable throws IllegalStateException here rather
                // than returning 0.
                return ensureUsableModel().getMaxInactiveInterval();
                }
            finally
                {
                exit();
                }
            }

        return 0;
        }

    /**
     * Returns the ServletContext to which this session belongs.
     *
     * @return  The ServletContext object for the web application
     */
    public ServletContext getServletContext()
        {
        // Even context lookups go through enter and exit, so they take part in session ownership.
        enter();
        try
            {
            return getSessionHelper().getServletContext();
            }
        finally
            {
            exit();
            }
        }

    /**
     * Return an HttpSessionContext which manages this session.
     *
     * @return  an HttpSessionContext which manages this session.
     *
     * @deprecated as of the Java Servlet API, version 2.1, with no replacement.
     */
    public HttpSessionContext getSessionContext()
        {
        enter();
        try
            {
            return getSessionHelper().getHttpSessionContext();
            }
        finally
            {
            exit();
            }
        }

    /**
     * Return the object bound with the specified name in this session, or null
     * if no object is bound under the name.
     *
     * @param sName  a string specifying the name of the object
     *
     * @return  the object with the specified name
     *
     * @deprecated as of the Java Servlet API, version 2.1, use getAttribute(String)
     *             instead.
     */
    public Object getValue(String sName)
        {
        return getAttribute(sName);
        }

    /**
     * Returns an array containing the names of all the objects bound to this
     * session.
     *
     * @return  array of strings specifying the names of the objects bound to
     *          this session
     *
     * @deprecated as of the Java Servlet API, version 2.1, use getAttributeNames()
     *             instead.
     */
    public String[] getValueNames()
        {
        enter();
        try
            {
            // Unlike getAttributeNames, there is no existence check here, so an invalid session
            // throws IllegalStateException.
            return ensureActiveModel().getAttributeNameArray();
            }
        finally
            {
            exit();
            }
        }

    /**
     * Invalidates this session then unbinds any objects bound to it.
     *
     * @exception IllegalStateException  if this method is called on an already invalidated session
     */
    public void invalidate()
        {
        String sId = null;
        enter();
        try
            {
            // ensureActiveModel throws IllegalStateException on a session that is already gone.
            // That is how invalidating twice is reported.
            sId = ensureActiveModel().getId();
            // The session is destroyed in the collection before the helper's map entry is removed.
            getCollection().destroy(sId);
            m_helper.removeHttpSessionFromMap(sId);
            }
        finally
            {
            // After destroy, exit can find the session no longer owned. That IllegalStateException
            // is logged at FINEST and swallowed so invalidate still completes.
            try
                {
                exit();
                }
            catch (IllegalStateException e)
                {
                LOGGER.log(Level.FINEST, "Warning: Attempt to exit session "
                        + sId + " when it was not owned during invalidation");
                }
            }
        }

    /**
     * Returns true if the client does not yet know about the session or if
     * the client chooses not to join the session.
     *
     * @return  true if the server has created a session, but the client has not
     *          yet joined
     */
    public boolean isNew()
        {
        // A session that no longer exists reports false instead of throwing.
        if (getCollection().isExistent(getId()))
            {
            enter();
            try
                {
                return ensureUsableModel().isNew();
                }
            finally
                {
                exit();
                }
            }
        else
            {
            return false;
            }
        }

    /**
     * Binds an object to this session, using the name specified. If an object
     * of the same name is already bound to the session, the object is
     * replaced.
     *
     * @param sName   the name to which the object is bound
     * @param oValue  the object to be bound
     *
     * @deprecated as of the Java Servlet API, version 2.1, use setAttribute(String,
     *             Object) instead.
     */
    public void putValue(String sName, Object oValue)
        {
        setAttribute(sName, oValue);
        }

    /**
     * Removes the object bound with the specified name from this session. If
     * the session does not have an object bound with the specified name, this
     * method does nothing.
     *
     * @param sName  the name of the object to remove from this session
     */
    public void removeAttribute(String sName)
        {
        enter();
        try
            {
            ensureActiveModel().removeAttribute(sName);
            }
        finally
            {
            exit();
            }
        }

    /**
     * Removes the object bound with the specified name from this session. If
     * the session does not have an object bound with the specified name, this
     * method does nothing.
     *
     * @param sName  the name of the object to remove from this session
     *
     * @deprecated as of the Java Servlet API, version 2.1, use removeAttribute(String)
     *             instead.
     */
    public void removeValue(String sName)
        {
        removeAttribute(sName);
        }

    /**
     * Binds an object to this session, using the name specified. If an object
     * of the same name is already bound to the session, the object is
     * replaced.
     *
     * @param sName   the name to which the object is bound
     * @param oValue  the object to be bound
     */
    public void setAttribute(String sName, Object oValue)
        {
        enter();
        try
            {
            // A null value removes the attribute, so setAttribute(name, null) behaves as
            // removeAttribute(name).
            if (oValue == null)
                {
                ensureActiveModel().removeAttribute(sName);
                }
            else
                {
                ensureActiveModel().setAttribute(sName, oValue);
                }
            }
        finally
            {
            exit();
            }
        }

    /**
     * Sets the time between client requests before the servlet container will
     * invalidate this session. A negative value indicates that the session
     * should never time out.
     *
     * @param cSeconds  specifics the number of seconds, expressed as an integer,
     *                  between requests before the session will be invalidated
     */
    public void setMaxInactiveInterval(int cSeconds)
        {
        enter();
        try
            {
            // Changing the interval needs only a usable model and does not activate the session.
            ensureUsableModel().setMaxInactiveInterval(cSeconds);
            }
        finally
            {
            exit();
            }
        }


    // ---- Object-based APIs -----

    /**
     * Returns a String description of the component.
     *
     * @return  the description of the component
     */
    public String toString()
        {
        return "HttpSessionImpl (2.3)\n" +
                indentString(getDescription(), "  ");
        }

    /**
     * Build a description of the session.
     *
     * @return  a description of the session
     */
    protected String getDescription()
        {
        StringBuilder sb = new StringBuilder();
        // The helper and collection are reported only as null or non-null, and the collection's
        // class name is added when present.
        sb.append("SessionHelper")
                .append(getSessionHelper() == null ? "==null" : "!=null")
                .append("\nCollection")
                .append(getCollection() == null ? "==null" : "!=null " +
                        getCollection().getClass().getName())
                .append("\nId=")
                .append(getId())
                .append("\nModel=")
                .append(indentString(String.valueOf(getCollection().get(getId())), "  ", false));
        return sb.toString();
        }


    // ----- internal methods -----

    /**
     * Ensure that the HttpSessionModel is still present and usable.
     *
     * @return the associated HttpSessionModel
     */
    protected HttpSessionModel ensureUsableModel()
        {
        // A missing or unusable model throws IllegalStateException. Callers that must return 0 or
        // false check isExistent first.
        HttpSessionModel model = getCollection().get(getId());
        if (model != null && model.isUsable())
            {
            return model;
            }
        throw new IllegalStateException("no usable session model for id=" + getId());
        }

    /**
     * Ensure that the HttpSessionModel is still present, usable, and is
     * active (or become active).
     *
     * @return the associated HttpSessionModel
     */
    protected HttpSessionModel ensureActiveModel()
        {
        HttpSessionModel model = ensureUsableModel();
        String sId = model.getId();
        HttpSessionCollection collection = getCollection();


        // A session that is not yet active is activated with this object, so the first attribute
        // access makes it active.
        if (!collection.isActive(sId))
            {
            collection.activate(sId, this);
            }

        return model;
        }

    /**
     * Perform session exclusivity "enter" logic.
     */
    protected void enter()
        {
        HttpSessionCollection collection = getCollection();
        String sId = getId();
        // Ownership counts as sticky only for AbstractHttpSessionCollection instances that say so.
        // Any other collection is never sticky.
        boolean fSticky = collection instanceof AbstractHttpSessionCollection
                && ((AbstractHttpSessionCollection)collection).isOwnershipSticky();

        // if we're no longer the owner, we request the ownership again from coherence;
        // possibly another server owns it now
        if (!collection.isOwned(sId) && fSticky)
            {
            // Ownership is requested asynchronously before entering when this node does not own
            // the session and ownership is sticky.
            getSessionHelper().requestAsyncOwnership(sId);
            }
        collection.enter(sId, true);

        }

    /**
     * Perform session exclusivity "exit" logic.
     */
     protected void exit()
        {
        // Every enter must be matched by this exit. The methods above pair them with try and
        // finally.
        getCollection().exit(getId(), false);
        }


    // ----- accessors -----

    /**
     * Return a reference to the associated SessionHelper.
     *
     * @return a reference to the associated SessionHelper
     */
    protected SessionHelper getSessionHelper()
        {
        return m_helper;
        }

    /**
     * Return a reference to the HttpSessionCollection associated with this
     * session.
     *
     * @return a reference to the HttpSessionCollection associated with this
     *         session
     */
    protected HttpSessionCollection getCollection()
        {
        return m_collection;
        }


    // ----- data fields -----

    /**
     * SessionHelper this session is associated with.
     */
    private SessionHelper m_helper;

    /**
     * HttpSessionCollection used to store the session.
     */
    private HttpSessionCollection m_collection;

    /**
     * HttpSession identifier for this session.
     */
    private String m_sId;


    // ----- static data members -----

    /**
     * Class-level logger.
     */
    private static final Logger LOGGER = Logger.getLogger(HttpSessionImpl.class.getName());
    }
