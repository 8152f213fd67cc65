// Stand-in for the com.ibm.ecc client library (Filter), written from its callers.
package com.ibm.ecc.protocol.updateorder.filter;

/** An update order filter. */
public class Filter
{
    private AttributeComparison expression;

    public AttributeComparison getExpression() { return expression; }
    public void setExpression(AttributeComparison expression) { this.expression = expression; }
}
