package com.ibm.esa.ui.beans;

import com.ibm.esa.ui.util.Messages;

import java.util.Map;

import javax.faces.context.FacesContext;

/**
 * What the result page ("display_result") shows: a message from the result bundle, whether it
 * reports an error, and the outcome of its back button. It lives in the request map under
 * "ResultBean", so an action fills it and the page it forwards to reads it.
 */
public class ResultBean {
	private static final String NAME = "ResultBean"; //$NON-NLS-1$
	private static final String BUNDLE = "com.ibm.esa.ui.bundles.result"; //$NON-NLS-1$

	private boolean ivError = false;
	private String ivMessageKey = null;
	private Object ivParameter = null;
	private String ivBackOutcome = null;

	/** The bean of the current request, created on first use. */
	public static ResultBean getCurrent() {
		Map<String, Object> request = FacesContext.getCurrentInstance().getExternalContext().getRequestMap();
		ResultBean bean = (ResultBean) request.get(NAME);
		if (bean == null) {
			bean = new ResultBean();
			request.put(NAME, bean);
		}
		return bean;
	}

	/**
	 * @param messageKey key in the result bundle; {0} of its text is replaced by parameter
	 * @param backOutcome navigation outcome of the back button
	 */
	public void setResultBean(boolean isError, String messageKey, Object parameter, String backOutcome) {
		ivError = isError;
		ivMessageKey = messageKey;
		ivParameter = parameter;
		ivBackOutcome = backOutcome;
	}

	/** The message in the view's locale, or "" when none was set. */
	public String getMessage() {
		if (ivMessageKey == null)
			return ""; //$NON-NLS-1$
		return Messages.getMessage(BUNDLE, ivMessageKey, new Object[] { ivParameter }).getSummary();
	}

	public boolean isError() { return ivError; }

	public String getBackOutcome() { return ivBackOutcome; }
}

