package com.talnora.android.followme.Suggest;

import java.util.Date;

/**
 * Suggestion entry that also carries a start date and a duration.
 */
public class SelectedEvent extends SelectedEntity {
	public Date date;
	public Long duration;
}
