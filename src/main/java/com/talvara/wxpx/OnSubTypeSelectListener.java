/*
 * Callback reporting a selected sub-type by type, index and name.
 */
package com.talvara.wxpx;

public abstract interface OnSubTypeSelectListener{
	public void onSubTypeSelect(int type, int index, String name);
}
