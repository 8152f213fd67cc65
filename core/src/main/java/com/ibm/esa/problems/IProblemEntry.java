package com.ibm.esa.problems;

import java.util.Dictionary;

/**
 * One recorded problem.
 */
public interface IProblemEntry {
    /** @return the problem's properties, texts in the given locale (e.g. "en_US") */
    Dictionary getProperties(String locale);
}
