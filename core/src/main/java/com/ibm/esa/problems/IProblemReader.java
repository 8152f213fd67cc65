package com.ibm.esa.problems;

/**
 * Lists the recorded problems.
 */
public interface IProblemReader {
    /** @param filter an LDAP filter on the entries' properties, or null for all */
    IProblemEntry[] listProblems(String filter);
}
