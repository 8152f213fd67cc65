// Stand-in for the com.ibm.ecc client library (AttributeComparison), written from its callers.
package com.ibm.ecc.protocol.updateorder.filter;

/** Compares an update attribute with a value. */
public class AttributeComparison
{
    private String name;
    private String value;
    private StringCompareOp compareOp;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public StringCompareOp getCompareOp() { return compareOp; }
    public void setCompareOp(StringCompareOp compareOp) { this.compareOp = compareOp; }
}
