package com.mirabex.tunekast3.test;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a group of test points in TestPoint with a tag, so TestingUtility.getTestPointsWithTag
 * can collect every point of the groups carrying that tag. Untagged groups use tag 1.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TestPointTag {

	int tag() default 1;
}
