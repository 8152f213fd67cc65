package com.ibm.esa.ui.util;

import com.ibm.icu.text.Collator;

import java.util.Comparator;

import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;

/**
 * Orders SelectItems by label with a Collator for the current view's locale, so sorting follows
 * that language's rules. It needs a current FacesContext. Casting fails for anything that is not a
 * SelectItem.
 */
public class SelectItemCompare implements Comparator {

	public int compare(Object o1, Object o2) {
		/*
		 * Compares the labels of the two SelectItems
		 * returns 0 if the two are considered to be equal 
		 * returns a positive value if the first argument of the compare() method is greater
		 * returns a negative value if the second argument of the compare() method is greater
		 */

		//always needed when you need the current context
		FacesContext context = FacesContext.getCurrentInstance();

		SelectItem p1 = (SelectItem)o1;
		SelectItem p2 = (SelectItem)o2;
		//get the Collator for the LOCALE
		Collator collator = Collator.getInstance(context.getViewRoot().getLocale());
		return collator.compare(p1.getLabel(),p2.getLabel());
	}

}
