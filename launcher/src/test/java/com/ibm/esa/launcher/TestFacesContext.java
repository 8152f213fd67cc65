/*
 * Gives tests a FacesContext bound to the current thread without any servlet request. The
 * constructor installs the instance as the current context and clear removes it. Apart from the
 * view root, which getViewRoot and setViewRoot share, every member answers a fixed null, false or
 * empty value, so only the root and its locale carry information. Callers must call clear when
 * done, usually in a finally block, or the context stays bound to the thread for later tests.
 */
package com.ibm.esa.launcher;

import java.util.Collections;
import java.util.Iterator;

import javax.faces.application.Application;
import javax.faces.application.FacesMessage;
import javax.faces.application.FacesMessage.Severity;
import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseStream;
import javax.faces.context.ResponseWriter;
import javax.faces.render.RenderKit;

/** The current thread's faces context for tests outside a request: it holds only a view root. */
final class TestFacesContext extends FacesContext {

    private UIViewRoot root;

    /**
     * Installing in the constructor means creating the object is enough; a later instance on the
     * same thread replaces this one as current.
     */
    TestFacesContext(UIViewRoot root) {
        this.root = root;
        setCurrentInstance(this);
    }

    static void clear() {
        setCurrentInstance(null);
    }

    @Override public UIViewRoot getViewRoot() { return root; }
    @Override public void setViewRoot(UIViewRoot root) { this.root = root; }
    /**
     * The application, external context, render kit, response stream and writer are all null, so
     * code under test that asks for them receives null.
     */
    @Override public Application getApplication() { return null; }
    @Override public Iterator<String> getClientIdsWithMessages() { return Collections.emptyIterator(); }
    @Override public ExternalContext getExternalContext() { return null; }
    @Override public Severity getMaximumSeverity() { return null; }
    @Override public Iterator<FacesMessage> getMessages() { return Collections.emptyIterator(); }
    @Override public Iterator<FacesMessage> getMessages(String clientId) { return Collections.emptyIterator(); }
    @Override public RenderKit getRenderKit() { return null; }
    @Override public boolean getRenderResponse() { return false; }
    @Override public boolean getResponseComplete() { return false; }
    @Override public ResponseStream getResponseStream() { return null; }
    @Override public void setResponseStream(ResponseStream stream) { }
    @Override public ResponseWriter getResponseWriter() { return null; }
    @Override public void setResponseWriter(ResponseWriter writer) { }
    /**
     * Messages are discarded, so getMessages stays empty no matter what the code under test adds.
     */
    @Override public void addMessage(String clientId, FacesMessage message) { }
    @Override public void release() { }
    @Override public void renderResponse() { }
    @Override public void responseComplete() { }
}
