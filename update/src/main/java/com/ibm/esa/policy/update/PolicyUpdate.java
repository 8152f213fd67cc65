package com.ibm.esa.policy.update;

/**
 * The policy update interface
 * 
 */
public interface PolicyUpdate
{
  /**
   * The config key for the id of the policy
   */
  public final static String POLICY_ID = "policyId";
  /**
   * The location where the policy is stored locally
   */
  public final static String LOCATION = "location";
  /**
   * The interval on which the policy will be update -- in hours
   */
  public final static String INTERVAL = "interval";     
}
