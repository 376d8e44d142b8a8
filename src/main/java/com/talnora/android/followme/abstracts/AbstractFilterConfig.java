/*
 * Carries the settings that choose an abstract filter cache. AbstractFilterCache reads type and
 * the two preselected lists to build the cache key, and getCache uses the lists to seed new
 * caches.
 */
package com.talnora.android.followme.abstracts;

import java.util.List;

public class AbstractFilterConfig {
    public String category;
    public String subcategory;
    public String type;
    public List<String> preselectedCategories;
    public List<String> preselectedTypes;

    public AbstractFilterConfig(String category, String subcategory, String type, List<String> preselectedCategories, List<String> preselectedTypes) {
        this.category = category;
        this.subcategory = subcategory;
        this.type = type;
        this.preselectedCategories = preselectedCategories;
        this.preselectedTypes = preselectedTypes;
    }
}
