/*
 * Copies the owned product IDs into a HashSet, so hasPurchase is an exact string lookup and
 * duplicates collapse into one entry.
 */
package com.telnevel.phoneandpebblefinder.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The products the user owns, as the billing query returned them.
 */
public class Inventory {
	private final Set<String> purchases;

	public Inventory(Collection<String> ownedSkus) {
		purchases = new HashSet<String>(ownedSkus);
	}

	public boolean hasPurchase(String sku) {
		return purchases.contains(sku);
	}
}
