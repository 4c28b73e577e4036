package com.alnolix.uns;

/**
 * The set is a plain mask value, so there is nothing to free.
 */
public class UNS_UNSFileRuleIndexSetRelease
{
	/**
	 * Does nothing; the mask is passed by value.
	 */
	public void UNSFileRuleIndexSetRelease(long ul64RuleIndexSet)
	{
	}
}
