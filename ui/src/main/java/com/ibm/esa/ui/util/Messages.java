package com.ibm.esa.ui.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

/**
 * Builds FacesMessages from the message bundles in the locale of the current view.
 */
public class Messages {

	/**
	 * Looks up key in bundleName and formats it with params; the text is both summary and detail.
	 */
	public static FacesMessage getMessage(String bundleName, String key, Object[] params) {
		Locale locale = FacesContext.getCurrentInstance().getViewRoot().getLocale();
		String text = ResourceBundle.getBundle(bundleName, locale).getString(key);
		if (params != null)
			text = new MessageFormat(text, locale).format(params);
		return new FacesMessage(text, text);
	}
}
