/*
 * Holds a set of integer test points with optional display names and answers membership checks.
 * add and remove change an unsorted list, and update copies that list into a sorted array that in
 * searches with binary search. Subclasses supply getId and fill the group in createGroup.
 */
package com.mirabex.tunekast3.test;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;

abstract public class TestPointGroup {

	protected ArrayList<Integer> unsorted = new ArrayList<Integer>();
	protected SparseArray<String> pointNames = new SparseArray<String>();

	protected int[] items;

	abstract public int getId();

	public String getName(){ return "";}

	public abstract void createGroup();

	public TestPointGroup add(int value){
		unsorted.add(value);
		return this;
	}
	
	public void putPointName(int value, String name){
		pointNames.put(value, name);
	}
	
	public String getPointName(int value, String defValue ){
		String tmpVal = pointNames.get(value);
		if(tmpVal == null)
			tmpVal  = defValue;
		return tmpVal;
	}

	public String getPointName(int value ){
		String tmpVal = pointNames.get(value);
		if(tmpVal == null)
			tmpVal  = "<unknown point>";
		return tmpVal;
	}

	public TestPointGroup remove(int value){
		// The cast selects remove(Object), so the value is removed rather than an index, and only
		// its first occurrence.
		unsorted.remove((Integer)value);
		return this;
	}

	public void update(){
		if(unsorted == null){
			items = new int[0];
		}else{
			items = new int[unsorted.size()];
			for(int i=0; i < unsorted.size(); i++)
				items[i] = unsorted.get(i);
			Arrays.sort(items);
		}
	}

	public ArrayList<Integer> getItems(){
		return unsorted;
	}

	/**
	 * The sorted array is built only on the first call, so later add or remove calls are not seen
	 * until update runs again.
	 */
	public boolean in(int point){
		if(items == null){
			update();
			if(items == null)
				return false;
			return Arrays.binarySearch(items, point) >= 0;
		}else{
			return Arrays.binarySearch(items, point) >= 0;
		}
	}
}
