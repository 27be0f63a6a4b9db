package com.mirabex.tunekast3.test;

import com.mirabex.tunekast3.test.utils.TestingUtility;
import com.google.inject.Singleton;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The test point groups of TestPoint, one per nested class, each knowing the names of its points,
 * so logs can tell a point by name. Built once, on first injection.
 */
@Singleton
public class TestPointGroups {

	private ArrayList<TestPointGroup> groups = new ArrayList<TestPointGroup>();

	public TestPointGroups() {
		// Built in the constructor; with @Singleton that happens once per injector.
		addGroups(TestPoint.class);
	}

	private void addGroups(Class<?> rootClass) {
		for (Class<?> groupClass : rootClass.getDeclaredClasses()) {
			ArrayList<Integer> points = TestingUtility.getTestPointsValues(groupClass);
			if (!points.isEmpty()) {
				// A group's id is its index in groups at the time it is added.
				TestPointGroup group = new TestingUtility.SimpleTestPointGroup(groups.size(), points);
				for (Field field : groupClass.getFields()) {
					Integer value = TestingUtility.extractStaticIntFromFiled(field);
					if (value != null) {
						group.putPointName(value, groupClass.getSimpleName() + "." + field.getName());
					}
				}
				groups.add(group);
			}
			// Nested classes are searched too, after their parent, whether or not the parent had
			// points.
			addGroups(groupClass);
		}
	}

	public ArrayList<TestPointGroup> getGroups() {
		return groups;
	}

	/**
	 * The first group holding the point, or null.
	 */
	public TestPointGroup findGroup(int point) {
		// A point found in several groups belongs to the first group built.
		for (TestPointGroup group : groups) {
			if (group.in(point)) {
				return group;
			}
		}
		return null;
	}

	public String getPointName(int point) {
		TestPointGroup group = findGroup(point);
		// For example, an unknown point 7 gives "<unknown point 7>".
		return group != null ? group.getPointName(point) : "<unknown point " + point + ">";
	}
}
