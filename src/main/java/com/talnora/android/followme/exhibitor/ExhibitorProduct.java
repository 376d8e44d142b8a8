/*
 * Pairs a Product with a bookmark flag and sorts bookmarked products before others; products with
 * the same bookmark state are ordered by name with HumanComparer.
 */
package com.talnora.android.followme.exhibitor;

import com.talnora.android.followme.DataClasses.Product;
import com.talnora.android.followme.HumanComparer;

public class ExhibitorProduct implements Comparable {
	Product product;
	boolean bookmarked;
	@Override
	public int compareTo(Object otherObject) {
		ExhibitorProduct product = (ExhibitorProduct) otherObject;
		if (bookmarked == product.bookmarked) {
			return HumanComparer.compareStringTo(this.product.name, product.product.name);
		} else if (product.bookmarked == bookmarked) {
			return 0;
		} else if (product.bookmarked) {
			return 1;
		} else {
			return -1;
		}
	}
}
