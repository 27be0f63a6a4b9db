/*
 * Reflection helpers for test point ids. Ids are read from the public static int or Integer fields
 * of a class. Classes marked with a TestPointTag annotation are selected by tag, searching
 * TestPoint and every class nested below it. Also holds a test point group built from a given id
 * list, and two callback interfaces.
 */
package com.mirabex.tunekast3.test.utils;

import com.mirabex.tunekast3.test.TestPoint;
import com.mirabex.tunekast3.test.TestPointGroup;
import com.mirabex.tunekast3.test.TestPointTag;
import com.mirabex.tunekast3.test.Tester;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class TestingUtility {

    public static ArrayList<Integer> getTestPointsValues(Class<?> testPointGroupClass) {
        ArrayList<Integer> values = new ArrayList<Integer>();
        // getFields covers only public fields, including inherited ones; non-static or non-integer
        // fields yield null and are skipped.
        Field[] fields = testPointGroupClass.getFields();
        for (int i = 0; i < fields.length; i++) {
            Integer ids = extractStaticIntFromFiled(fields[i]);
            if (ids != null) values.add(ids);
        }
        return values;
    }

    public static int[] getTestPointsWithTag(int tag) {
        return getTestPointsWithTags(new int[]{tag});
    }

    public static int[] getTestPointsWithTags(int[] tags) {
        HashSet<Integer> ids = new HashSet<Integer>();
        getTestPointsWithTag(ids, TestPoint.class, tags);

        // The set merges ids found under several tags, so each id appears once; the array follows
        // HashSet iteration order and is not sorted.
        int[] ret = new int[ids.size()];
        Iterator<Integer> it = ids.iterator();
        for (int i = 0; it.hasNext(); i++) {
            ret[i] = it.next();
        }
        return ret;
    }

    /**
     * Recursively collects the test point values of the given class and its nested classes
     * that are annotated with one of the given tags. The tags array must be sorted.
     */
    public static void getTestPointsWithTag(HashSet<Integer> res, Class<?> rootClass, int[] tags) {
        if (rootClass != null) {
            Annotation[] anotations = rootClass.getAnnotations();
            if (anotations != null) {
                for (Annotation an : anotations) {
                    if (an instanceof TestPointTag) {
                        // The first matching tag adds the class's values and stops checking the
                        // remaining annotations.
                        if (Arrays.binarySearch(tags, ((TestPointTag) an).tag()) >= 0) {
                            ArrayList<Integer> list = getTestPointsValues(rootClass);
                            res.addAll(list);
                            break;
                        }
                    }
                }
            }

            // Nested classes are searched whether or not this class matched, so a tagged class
            // inside an untagged one is still found.
            Class<?>[] innerClasses = rootClass.getDeclaredClasses();
            if (innerClasses != null) {
                final int length = innerClasses.length;
                for (int i = 0; i < length; i++) {
                    getTestPointsWithTag(res, innerClasses[i], tags);
                }
            }
        }
    }

    public static Integer extractStaticIntFromFiled(Field field) {
        if (Modifier.isStatic(field.getModifiers())) {
            // int.class is assignable only from int, so this branch takes exactly the int fields.
            if (field.getType().isAssignableFrom(int.class)) {
                try {
                    return field.getInt(null);
                } catch (Throwable e) {
                    // ignore exception, we are waiting the bad case;
                }
            } else if (field.getType().isAssignableFrom(Integer.class)) {
                // Fields typed Integer, Number or Object reach this branch; a value that is not an
                // Integer makes the cast throw, and null is returned.
                try {
                    return (Integer) field.get(null);
                } catch (Throwable e) {
                    // ignore exception, we are waiting the bad case;
                }
            }
        }
        return null;
    }

    public interface StateAndArgumentsWaiter {

        public int state();

        public boolean check(Object data);

        public void onFound(Tester testerForExecute);

    }

    public static class SimpleTestPointGroup extends TestPointGroup {

        protected int id = 0;

        public SimpleTestPointGroup(int id, int[] testingPoints) {
            // The inherited list is filled directly here, and createGroup adds nothing to it.
            this.id = id;
            // copy
            unsorted.ensureCapacity(testingPoints.length);
            for (int i = 0; i < testingPoints.length; i++) {
                unsorted.add(testingPoints[i]);
            }
        }

        public SimpleTestPointGroup(int id, List<Integer> testingPoints) {
            this.id = id;
            unsorted.addAll(testingPoints);
        }

        @Override
        public void createGroup() {
        }

        @Override
        public int getId() {
            return 0;
        }
    }

    public interface TesterFilter {

        boolean handleTest(int stateId, Object... args);
    }
}
