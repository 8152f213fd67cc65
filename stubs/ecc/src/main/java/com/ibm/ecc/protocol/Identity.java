// Stand-in for the com.ibm.ecc client library (Identity), written from its callers.
package com.ibm.ecc.protocol;

/** The subject of a request. */
public class Identity
{
    private String product;

    public String getProduct() { return product; }
    public void setProduct(String product) { this.product = product; }
}
