package com.alnolix.uns;

/**
 * A rule index set is a 64-bit mask: bit i selects sub-file i.
 */
public class UNS_UNSFileRuleIndexSetAdd
{
	public long UNSFileRuleIndexSetAdd(long ul64RuleIndexSet, int nRuleIndex)
	{
		// An out-of-range index returns the set unchanged instead of failing.
		if (nRuleIndex < 0 || nRuleIndex > 63)
		{
			return ul64RuleIndexSet;
		}
		return ul64RuleIndexSet | (1L << nRuleIndex);
	}
}
