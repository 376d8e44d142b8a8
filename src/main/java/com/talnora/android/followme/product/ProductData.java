/*
 * Holds the fields of one product for sortable lists: server and exhibitor ids, exhibitor name,
 * video and handout flags, and image URL.
 */
package com.talnora.android.followme.product;

import com.talnora.android.followme.DataTypes.SortableListData;

public class ProductData extends SortableListData {
    public String serverId;
    public String exhibitorId;
    public String exhibitorName;
    public boolean hasVideo;
    public boolean hasHandout;
    public String imageUrl;
}
