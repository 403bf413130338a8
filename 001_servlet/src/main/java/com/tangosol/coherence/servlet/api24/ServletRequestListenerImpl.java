package com.tangosol.coherence.servlet.api24;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.coherence.servlet.SessionHelperManager;
import com.tangosol.run.component.EventDeathException;
import com.tangosol.util.Base;
import com.tangosol.util.Listeners;

import java.util.EventListener;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
* ServletRequestListener (used internally)
*/
public class ServletRequestListenerImpl
        extends Base
        implements ServletRequestListener
    {
    /**
     * Request initialized
     */
    public static final int EVT_INITIALIZED = 1;

    /**
     * Request destroyed
     */
    public static final int EVT_DESTROYED = 2;


    // ----- ServletRequestListener interface --------------------------------

    /**
     * The servlet request is about to come into scope of the web
     * application.
     *
     * @param evt A ServletRequestEvent holding the ServletContext
     *            of the web application and the ServletRequest
     *            that is coming into scope.
     */
    public void requestInitialized(ServletRequestEvent evt)
        {
        // Both callbacks go through dispatch, which wraps the request and brackets the listeners
        // with session enter and exit.
        dispatch(EVT_INITIALIZED, evt);
        }

    /**
     * The servlet request is about to go out of scope of the web
     * application.
     *
     * @param evt A ServletRequestEvent holding the ServletContext
     *            of the web application and the ServletRequest
     *            that is about to go out of scope.
     */
    public void requestDestroyed(ServletRequestEvent evt)
        {
        dispatch(EVT_DESTROYED, evt);
        }


    // ----- internal -------------------------------------------------------

    /**
     * Return the user-specified SessionHelper.
     *
     * @return the user-specified SessionHelper
     */
    protected SessionHelper getSessionHelper()
        {
        return m_helper;
        }

    /**
     * Return the wrapped ServletContext.
     *
     * @return the wrapped ServletContext
     */
    protected ServletContext getServletContext()
        {
        return m_ctx;
        }

    /**
     * Return the registered ServletRequestListeners.
     *
     * @return the registered ServletRequestListeners
     */
    protected Listeners getListeners()
        {
        return m_listeners;
        }

    /**
     * Lazy initialization of the listener.
     *
     * @param evt  the ServletRequestEvent
     */
    protected void init(ServletRequestEvent evt)
        {
        // Initialization runs on the first event only. m_helper is assigned last because it is the
        // field that marks initialization done.
        if (m_helper == null)
            {
            ServletContext ctxOrig = evt.getServletContext();
            SessionHelper   helper  = SessionHelperManager.ensureSessionHelper(ctxOrig);
            // Listeners receive the wrapped context, not the container's original one.
            ServletContext ctx     = SessionHelperManager.ensureWrappedServletContext(ctxOrig);

            Listeners    listenersAll = helper.getListeners();
            EventListener[] alistenersAll = listenersAll.listeners();
            Listeners listeners = new Listeners();

            // keep only the ServletRequestListeners
            for (int i = 0, c = alistenersAll.length; i < c; i++)
                {
                EventListener listener = alistenersAll[i];
                // Only ServletRequestListeners are kept. A listener that implements several
                // interfaces is kept if it implements this one.
                if (listener instanceof ServletRequestListener)
                    {
                    listeners.add(listener);
                    }
                }

            m_listeners = listeners;
            m_ctx      = ctx;
            m_helper   = helper;
            }
        }


    /**
     * Dispatch the Servlet Request event to registered listeners.
     *
     * @param nEvent      the event type (EVT_INITIALIZED or EVT_DESTROYED)
     *
     * @param evt         the event to dispatch
     */
    protected void dispatch(int nEvent, ServletRequestEvent evt)
        {
        init(evt);

        Listeners listeners = getListeners();
        // Without listeners, nothing is wrapped and no session is entered.
        if (listeners.isEmpty())
            {
            return;
            }

        SessionHelper                        helper    = getSessionHelper();
        ServletRequest                       orgReq    = evt.getServletRequest();
        ServletResponse                      orgRes    = null;
        // The response is reused only when the helper's current wrapper wraps this exact request
        // object. Otherwise the new wrapper gets a null response and cannot create a cookie-backed
        // session.
        if (orgReq instanceof HttpServletRequest)
            {
            HttpServletRequestWrapper wrappedReq  = helper.getWrappedHttpServletReq();
            if (wrappedReq != null && wrappedReq.getHttpServletRequest() == orgReq)
                {
                orgRes = wrappedReq.getHttpServletResponse();
                }
            }
        ServletRequest                       req       = helper.wrapServletRequest(orgReq, orgRes);
        ServletContext                       ctx       = getServletContext();
        ServletRequestEvent                  evtWrapped = new ServletRequestEvent(ctx, req);
        ServletRequestListener               listener;
        RuntimeException                     eFirst    = null;
        EventListener[]                      alisteners = listeners.listeners();

        if (req instanceof HttpServletRequest)
            {
            String sId = ((HttpServletRequest) req).getRequestedSessionId();
            // The requested session is entered and the wrapper recorded before any listener runs,
            // so listener code sees this request.
            helper.enterSession(sId);
            helper.setWrappedHttpServletReq((HttpServletRequestWrapper) req);
            }

        try
            {
            // Every listener runs even if some throw. The first RuntimeException is rethrown after
            // the loop. EventDeathException ends the loop early.
            for (int i = 0, c = alisteners.length; i < c; i++)
                {
                listener  = (ServletRequestListener) alisteners[i];
                try
                    {
                    switch (nEvent)
                        {
                        case EVT_INITIALIZED:
                            listener.requestInitialized(evtWrapped);
                            break;

                        case EVT_DESTROYED:
                            listener.requestDestroyed(evtWrapped);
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
                             + ": ServletRequestListener encountered an exception while invoking an application listener: "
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
        finally
            {
            // This runs even when a listener threw, so the session entered above is exited again.
            if (req instanceof HttpServletRequestWrapper)
                {
                // look up the existing session without creating one or
                // setting the cookie
                HttpSession session = ((HttpServletRequestWrapper) req).getSession(
                        false, false);
                if (session != null)
                    {
                    // The session is exited only when one is found, with its isNew flag passed to
                    // the helper.
                    helper.exitSession(session.getId(), session.isNew());
                    }
                }
            }
        }


    // ----- data fields ----------------------------------------------------

    /**
     * SessionHelper associated with this listener.
     */
    private volatile SessionHelper m_helper;

    /**
     * ServletContext associated with this listener.
     */
    private ServletContext m_ctx;

    /**
     * The registered ServletRequestListeners to notify.
     */
    private Listeners m_listeners;
    }
