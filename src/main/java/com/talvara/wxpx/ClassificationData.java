/*
 * Holds a two-level category tree. Each category has an id, a label and an array of item types,
 * and each type has a label, an id and an isequal flag. Fields are public and arrays are stored
 * exactly as passed.
 */
package com.talvara.wxpx;

public class ClassificationData 
{
	public ClassificationSubTypeData []categories;
	
	public ClassificationData(ClassificationSubTypeData[] categories)
	{
		super();
		this.categories = categories;
	}
	
	public static class ClassificationSubTypeData
	{
		public int categoryId;
		public String categoryLabel;
		public ClassificationDataItem []types;
		
		public ClassificationSubTypeData(int categoryId,
		String categoryLabel, ClassificationDataItem[] types)
		{
			super();
			this.categoryId = categoryId;
			this.categoryLabel = categoryLabel;
			this.types = types;
		}
		
		
	}
	public static class ClassificationDataItem
	{
		public String label;
		public int id;
		public boolean isequal;
		
		public ClassificationDataItem()
		{
			label = null;
			id = 0;
			isequal = false;
		}
		
		public ClassificationDataItem(String label, int id, boolean isequal)
		{
			super();
			this.label = label;
			this.id = id;
			this.isequal = isequal;
		}
		

	}
}
