package com.tangosol.coherence.servlet.api24;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.run.component.EventDeathException;
import com.tangosol.util.Base;
import com.tangosol.util.Listeners;

import java.util.EventListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestAttributeEvent;
import javax.servlet.ServletRequestAttributeListener;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* HttpServletRequestWrapper.
*/
public class HttpServletRequestWrapper
        extends com.tangosol.coherence.servlet.api23.HttpServletRequestWrapper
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
        super(helper, req, res, sSessionId, fCookie, fUrl);
        // Listeners are split after super, because initListeners reads the helper that super
        // stores.
        initListeners();
        }


    // ----- HttpServletRequest methods --------------------------------------

    /**
     * Set an attribute value for an attribute name.
     *
     * @param sName   the attribute name to use
     * @param oValue  the attribute value
     */
    public void setAttribute(String sName, Object oValue)
        {
        ServletRequest req  = getRequest();
        Object         oOld = req.getAttribute(sName);
        int            nEvent;

        // The event type is decided before the set, since afterwards the value would always be
        // present. An absent or null old value counts as added (1), anything else as replaced (3).
        if (oOld == null)
            {
            nEvent = 1; // attribute added
            }
        else
            {
            nEvent = 3; // attribute replaced
            }

        req.setAttribute(sName, oValue);

        // Events are dispatched only when the wrapped request is an HttpServletRequest. A replaced
        // event carries the old value, as the Servlet API says.
        if (req instanceof HttpServletRequest)
            {
            dispatchAttributeEvent(nEvent, sName, oOld == null ? oValue : oOld);
            }
        }

    /**
     * Remove an attribute based on name.
     *
     * @param sName  the attribute name
     */
    public void removeAttribute(String sName)
        {
        ServletRequest req  = getRequest();
        Object         oOld = req.getAttribute(sName);

        // The removed event (2) carries the removed value, and is sent only when there was one.
        req.removeAttribute(sName);

        if (oOld != null && req instanceof HttpServletRequest)
            {
            // attribute removed
            dispatchAttributeEvent(2,
                        sName, oOld);
            }
        }


    // ----- internal methods -----

    /**
     * Fire a ServletRequestEvent.
     *
     * @param fInitialized  if true, the ServletRequestListener will receive
     *                      requestInitialized(); if false, the
     *                      ServletRequestLister will receive
     *                      requestDestroyed()
     */
    public void dispatchRequestEvent(boolean fInitialized)
        {
        Listeners listeners = getListenersRequest();
        // Without request listeners, no event object is built.
        if (listeners.isEmpty())
            {
            return;
            }

        // The event source is this wrapper, not the wrapped request. Attribute events use the
        // wrapped request instead.
        ServletRequestEvent           evt       = new ServletRequestEvent(
                getSessionHelper().getServletContext(), this);
        RuntimeException              eFirst    = null;
        EventListener[]               alisteners = listeners.listeners();
        ServletRequestListener        listener;

        // Every listener is called even if some throw. The first RuntimeException is rethrown
        // afterwards. EventDeathException stops the loop, but an earlier failure is still
        // rethrown.
        for (int i = 0, c = alisteners.length; i < c; i++)
            {
            listener  = (ServletRequestListener) alisteners[i];
            try
                {
                if (fInitialized)
                    {
                    listener.requestInitialized(evt);
                    }
                else
                    {
                    listener.requestDestroyed(evt);
                    }
                }
            catch (EventDeathException e)
                {
                // the listener has rescinded any further processing

                break;
                }
            catch (RuntimeException e)
                {
                // log the failure and keep notifying the remaining listeners
                LOGGER.log(Level.WARNING, SessionHelper.PRODUCT_BANNER
                             + ": HttpServletRequestWrapper.dispatchRequestEvent() encountered an exception while invoking an application listener: "
                             + listener.getClass().getName(), e);

                if (eFirst == null)
                    {
                    eFirst = e;
                    }
                }
            }

        if (eFirst != null)
            {
            // rethrow the first stored exception to ensure that
            // problems are not hidden from the processing thread
            throw eFirst;
            }
        }

    /**
     * Set the HttpServletResponse (may be wrapped).
     *
     * @param res  the HttpServletResponse (may be wrapped)
     */
    public void setHttpServletResponse(HttpServletResponse res)
        {
        // The response can be replaced after construction, for example by a wrapped one. Later
        // cookie writes in getSession use whichever response is set last.
        m_res = res;
        }

    // ---- Object-based APIs -----

    /**
     * Returns a String description of the component.
     *
     * @return  the description of the component
     */
    public String toString()
        {
        return "HttpServletRequestWrapper (2.4)\n" + Base.indentString(getDescription(), "  ");
        }

    /**
     * Call any registered ServletRequestAttributeListeners for the given
     * attribute change.
     *
     * @param nEvent  the event type (1 = added, 2 = removed, 3 = replaced)
     * @param sName   the attribute name
     */
    protected void dispatchAttributeEvent(int    nEvent, String sName)
        {
        // An event without a value carries null.
        dispatchAttributeEvent(nEvent, sName, null);
        }

    /**
     * Call any registered ServletRequestAttributeListeners for the given
     * attribute change.
     *
     * @param nEvent  the event type (1 = added, 2 = removed, 3 = replaced)
     * @param sName   the attribute name
     * @param oValue  the attribute value
     */
    protected void dispatchAttributeEvent(int nEvent, String sName, Object oValue)
        {
        Listeners listeners = getListenersAttribute();
        if (listeners.isEmpty())
            {
            return;
            }

        // Attribute events name the wrapped request as their source, unlike dispatchRequestEvent.
        ServletRequest                  req       = getHttpServletRequest();
        ServletContext                  ctx       = getSessionHelper().getServletContext();
        // The value is the added value, or the old value of a replaced or removed attribute.
        ServletRequestAttributeEvent    evt       = new ServletRequestAttributeEvent(ctx, req, sName, oValue);
        EventListener[]                 alisteners = listeners.listeners();
        ServletRequestAttributeListener listener;
        RuntimeException                eFirst     = null;

        for (int i = 0, c = alisteners.length; i < c; i++)
            {
            listener = (ServletRequestAttributeListener) alisteners[i];
            try
                {
                // Any event code other than 1, 2 or 3 notifies no listener.
                switch (nEvent)
                    {
                    case 1:
                        listener.attributeAdded(evt);
                        break;

                    case 2:
                        listener.attributeRemoved(evt);
                        break;

                    case 3:
                        listener.attributeReplaced(evt);
                        break;
                    }
                }
            catch (EventDeathException e)
                {
                // the listener has rescinded any further processing

                break;
                }
            catch (RuntimeException e)
                {
                // log the failure and keep notifying the remaining listeners
                ctx.log(SessionHelper.PRODUCT_BANNER
                             + ": ServletRequestAttributeListener encountered an exception while invoking an application listener: "
                             + listener.getClass().getName(), e);

                if (eFirst == null)
                    {
                    eFirst = e;
                    }
                }
            }

        if (eFirst != null)
            {
            // rethrow the first stored exception to ensure that
            // problems are not hidden from the processing thread
            throw eFirst;
            }
        }

    /**
     * Initialize the listeners.
     */
    protected void initListeners()
        {
        EventListener[] aListenersAll = getSessionHelper().getListeners().listeners();
        Listeners listenersRequest = new Listeners();
        Listeners listenersAttribute = new Listeners();

        EventListener listener;

        for (int i = 0, c = aListenersAll.length; i < c; i++)
            {
            listener = aListenersAll[i];
            // A listener that implements both interfaces goes into both lists.
            if (listener instanceof ServletRequestAttributeListener)
                {
                listenersAttribute.add(listener);
                }
            if (listener instanceof ServletRequestListener)
                {
                listenersRequest.add(listener);
                }
            }
        // Both fields are set once, after the split. The lists are filled only at construction.
        m_listenersRequest   = listenersRequest;
        m_listenersAttribute = listenersAttribute;
        }


    // ----- accessors -----

    /**
     * Return a reference to the listeners to be notified for Request
     * events.
     *
     * @return a reference to the listeners to be notified for Request
     *         events
     */
    protected Listeners getListenersRequest()
        {
        return m_listenersRequest;
        }

    /**
     * Return a reference to the listeners to be notified for Attribute
     * events.
     *
     * @return a reference to the listeners to be notified for Attribute
     *         events
     */
    protected Listeners getListenersAttribute()
        {
        return m_listenersAttribute;
        }


    // ----- data fields -----

    /**
     * Class-level logger.
     */
    private static final Logger LOGGER =
            Logger.getLogger(HttpServletRequestWrapper.class.getName());

    /**
     * Listeners for request events.
     */
    private Listeners m_listenersRequest;

    /**
     * Listeners for request attribute events.
     */
    private Listeners m_listenersAttribute;
    }
