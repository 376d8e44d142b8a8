/*
 * Base for list rows sorted first by section, then by collated sortText, then by name. Each object
 * caches its collation keys on its first comparison.
 */
package com.talnora.android.followme.DataTypes;

import com.talnora.android.followme.ListUtils;

import java.text.CollationKey;
import java.text.Collator;

public abstract class SortableListData implements Comparable<SortableListData> {
	protected final Collator collator = ListUtils.getCollator();
	public String sortText;
	public CollationKey key;

	public String name;
	public CollationKey sectionKey;

	public String getSection() {
		// The section is the uppercased first ASCII letter, "#" for any other first character such
		// as a digit or accented letter, and empty for null or empty text. For example, "apple"
		// gives "A" and "42nd" gives "#".
		if (sortText == null || sortText.length() <= 0) {
			return "";
		} else if ((sortText.charAt(0) >= 'a' && sortText.charAt(0) <= 'z')
				|| (sortText.charAt(0) >= 'A' && sortText.charAt(0) <= 'Z')) {
			return sortText.substring(0, 1).toUpperCase();
		} else {
			return "#";
		}
	}

	@Override
	public int compareTo(SortableListData another) {
		if (this.sectionKey == null) {
			this.sectionKey = collator.getCollationKey(this.getSection());
		}
		if (another.sectionKey == null) {
			// The key is cached on the other object too, so compareTo changes both operands.
			another.sectionKey = collator.getCollationKey(another.getSection());
		}
		if (this.sectionKey.compareTo(another.sectionKey) != 0) {
			return this.collator.compare(this.getSection(),
					another.getSection());
		} else {
			if (this.key == null) {
				this.key = collator.getCollationKey(this.sortText);
			}
			if (another.key == null) {
				another.key = collator.getCollationKey(another.sortText);
			}
			if (this.key != null && another.key != null
					&& !this.key.equals(another.key)) {
				return this.key.compareTo(another.key);
			} else if (this.name != null && another.name != null) {
				return this.name.compareTo(another.name);
			} else if (this.name == null && another.name != null) {
				return -1;
			} else if (another.name == null && this.name != null) {
				return 1;
			}
		}
		return 0;
	}
}
