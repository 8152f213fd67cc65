// Stand-in for the com.ibm.ecc client library (StringCompareOp), written from its callers.
package com.ibm.ecc.protocol.updateorder.filter;

/** Comparison of an attribute with a string. */
public enum StringCompareOp
{
    equal
}
