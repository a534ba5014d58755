package com.talnolio.javarebel;

import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * Defines a generic, protocol-independent servlet.
 *
 * <p>GenericServlet provides simple versions of the lifecycle methods
 * init and destroy and of the methods of the configuration it is
 * initialised with, and implements the log methods.
 *
 * <p>To write a generic servlet, you need only override the abstract
 * service method.
 */

public abstract class GenericServlet implements 
       ResourceHandler, ResourceIndex,
       Serializable
{
    
    /**
     * The field is transient, so a deserialized instance has no configuration until init runs
     * again. Until then every accessor that needs it throws IllegalStateException.
     */
    private transient ResourceIndex config;

    private static final String BUNDLE_NAME = "com.talnolio.bundled.javax.servlet.LocalStrings";
    /**
     * The bundle is loaded when the class initializes, so a missing bundle makes class
     * initialization itself fail.
     */
    private static ResourceBundle resources = ResourceBundle.getBundle( BUNDLE_NAME);



    /**
     * Does nothing. All of the servlet initialization
     * is done by one of the init methods.
     */
    public GenericServlet() 
    { }

    /**
     * Called to indicate to a servlet that the servlet is being
     * taken out of service. Does nothing by default.
     */
    public void destroy() {
    }

    /**
     * Returns the value of the named initialization parameter.
     *
     * <p>This method simply calls <pre>getConfig()</pre>.getValue().
     *
     * @param name    the name of the initialization parameter
     *
     * @return        the value of the initialization
     *                parameter
     */
    public String getValue(String name) {
        // Goes through getConfig rather than the field, so a subclass override of getConfig is
        // honoured. getKeys, getRoot and getName do the same.
        ResourceIndex config = getConfig();
        if(null == config) {
            // Before init, or after init(null), this throws instead of returning null.
            throw new IllegalStateException(resources.getString("err.servlet_config_not_initialized"));
        } else {
            return config.getValue(name);
        }
    }

    /**
     * Returns the names of the servlet's initialization parameters.
     *
     * <p>This method simply calls <pre>getConfig()</pre>.getKeys().
     *
     * @return        the names of the servlet's initialization parameters
     */
    public Enumeration getKeys() {
        ResourceIndex config = getConfig();
        if(null == config) {
            throw new IllegalStateException(resources.getString("err.servlet_config_not_initialized"));
        } else {
            return config.getKeys();
        }
    }

    /**
     * Returns the configuration this servlet was initialized with.
     *
     * @return                the configuration object
     *                        that initialized this servlet
     */
    public ResourceIndex getConfig() {
        return config;
    }

    /**
     * Returns a reference to the {@link ResourceContext} in
     * which this servlet is running.
     *
     * <p>This method is supplied for convenience. It gets the
     * context from the servlet's configuration object.
     *
     * @return        the ResourceContext for this
     *                servlet
     */
    public ResourceContext getRoot() {
        ResourceIndex config = getConfig();
        if(null == config) {
            throw new IllegalStateException(resources.getString("err.servlet_config_not_initialized"));
        } else {
            return config.getRoot();
        }
    }

    /**
     * Returns information about the servlet.
     * By default, this method returns an empty string.  Override this method to have it
     * return a meaningful value.
     *
     * @return                String containing servlet information
     */
    public String getServletInfo() {
        return "";
    }

    /**
     * Called to indicate to a servlet that the servlet is being
     * placed into service.
     *
     * <p>This implementation stores the {@link ResourceIndex}
     * object it receives for later use and then calls {@link #onInit}.
     * When overriding this form of the method,
     * call super.init(config).
     *
     * @param config        the configuration object
     *                        that contains configuration
     *                        information for this servlet
     *
     * @exception RebelException        if an exception occurs that
     *                                interrupts the servlet's
     *                                normal operation
     */
    public void init(ResourceIndex config) throws RebelException {
        // The config is stored before onInit, so onInit can already use getConfig. An init
        // override that skips super.init leaves it null.
        this.config = config;
        this.onInit();
    }

    /**
     * A convenience method which can be overridden so that there's no need
     * to call super.init(config).
     *
     * <p>Instead of overriding {@link #init(ResourceIndex)}, simply override
     * this method and it will be called by
     * init(ResourceIndex config). The configuration
     * object can still be retrieved via {@link #getConfig}.
     *
     * @exception RebelException        if an exception occurs that
     *                                interrupts the servlet's
     *                                normal operation
     */
    public void onInit() throws RebelException {
    }

    /**
     * Writes the specified message to the log of the {@link ResourceContext},
     * prepended by the servlet's name.
     *
     * @param msg        a {@link String}
     *                        specifying the message to be written
     *                        to the log
     */
    public void log(String msg) {
        // Throws IllegalStateException before init, since both getRoot and getName need the
        // configuration. Example: name "main" and msg "started" give "main: started".
        getRoot().log(getName()
                   + ": "
                   + msg);
    }

    /**
     * Writes an explanatory message and a stack trace
     * for a given {@link Throwable} exception
     * to the log of the {@link ResourceContext}, prepended by the servlet's name.
     *
     *
     * @param message        a {@link String} that
     *                                describes the error or exception
     *
     * @param t                the {@link java.lang.Throwable} error
     *                        or exception
     */
    public void log(String message, Throwable t) {
        // Uses the same name prefix as log(String), and the Throwable is passed along for its
        // stack trace.
        getRoot().log(getName()
                   + ": "
                   + message,
                   t);
    }

    /**
     * Called to allow the servlet to respond to a request.
     *
     * <p>This method is declared abstract so subclasses must override it.
     *
     * @param req                the {@link HttpRequest3} object that
     *                        contains the request the client has made
     *                        of the servlet
     *
     * @param res                the {@link ParseEvent} object that
     *                        contains the response the servlet sends
     *                        to the client
     *
     * @exception IOException        if an input or output error is
     *                                detected when the servlet handles
     *                                the request
     *
     * @exception RebelException        if the request could not be handled
     */
    public abstract void service(HttpRequest3 req, ParseEvent res)
        throws RebelException, IOException;


    /**
     * Returns the name of this servlet instance, as given by its configuration.
     *
     * @return                the name of this servlet instance
     */
    public String getName() {
        ResourceIndex config = getConfig();
        if(null==config) {
          throw new IllegalStateException(resources.getString("err.servlet_config_not_initialized"));
        } else {
          return config.getName();
        }

    }
}
