package com.calravo.mazelmatch;

import android.widget.BaseAdapter;

/**
 * Custom list adapter interface.
 * 
 */
public abstract class ListAdapterSLV extends BaseAdapter {

	/**
	 * Base for list adapters whose single rows callers patch in memory through updateDataRowCache
	 * instead of reloading.
	 */
	ListAdapterSLV() {
	}

	/**
	 * Update a single row of the cache 
	 *
	 * @param rowIndex the int value
	 * @param fieldName the string field to be updated
	 * @param value the string value
	 * @return true, if successful
	 *
	 */
	public abstract boolean updateDataRowCache(int rowIndex,String fieldName, String value);
	//end updateDataRowCache

}
//end class
