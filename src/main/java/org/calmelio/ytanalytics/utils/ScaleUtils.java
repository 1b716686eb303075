/*
 * Linear rescaling helpers that map numbers from one range onto another in place. They work either
 * on a List<Double> or through a ValueGetter that reads and writes a Double on arbitrary elements.
 * The shorter overloads take the source range from the data's own minimum and maximum and delegate
 * to the explicit-range overloads. Those guard against a zero-width range and then apply the
 * single-value formula to each element.
 */
package org.calmelio.ytanalytics.utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class ScaleUtils {
    public static void scale(List<Double> values, Double minTo, Double maxTo){
        // Collections.min and max need a non-empty list whose elements can all be compared, so an
        // empty list throws NoSuchElementException.
        scale(values, Collections.min(values), Collections.max(values), minTo, maxTo);
    }
    public static <T> void scale(List<? extends T> values, Double minTo, Double maxTo, final ValueGetter<? super T> valueGetter){
        // The range comes from min and max below, whose comparators call getValue on the elements
        // they compare.
        scale(values, ScaleUtils.min(values, valueGetter), ScaleUtils.max(values, valueGetter), minTo, maxTo, valueGetter);
    }
    /**
     * If every value is equal, fromMin becomes 0 so the range is not zero. For example, all 5s
     * scaled to 0..1 become 1.0; if both bounds are 0, fromMax becomes 100, so all zeros map to
     * minTo. Null values are written as fromMin, unscaled.
     */
    public static <T> void scale(List<? extends T> values, Double fromMin, Double fromMax, Double minTo, Double maxTo, ValueGetter<? super T> valueGetter){
        if (fromMax.equals(fromMin)) {
            fromMin = 0D;
            if (fromMax.equals(fromMin)) {
                fromMax = 100D;
            }
        }
        for (T elem: values) {
            Double value = valueGetter.getValue(elem);
            if (value==null) {
                valueGetter.setValue(elem, fromMin);
            } else {
                Double newValue = scale(value, fromMin, fromMax, minTo, maxTo);
                valueGetter.setValue(elem, newValue);
            }
        }

    }
    /**
     * Same zero-width guard as the generic overload, but null entries stay null here instead of
     * becoming fromMin.
     */
    public static void scale(List<Double> values, Double fromMin, Double fromMax, Double minTo, Double maxTo) {
        if (fromMax.equals(fromMin)) {
            fromMin = 0D;
            if (fromMax.equals(fromMin)) {
                fromMax = 100D;
            }
        }
        // Replacing by index keeps each value in its position, so the caller's list is changed
        // directly.
        for (int i = 0; i < values.size(); i++) {
            Double value = values.get(i);
            if (value==null) {
                values.set(i, null);
            } else {
                Double newValue = scale(value, fromMin, fromMax, minTo, maxTo);
                values.set(i, newValue);
            }
        }
    }

    public static <T> double min(List<? extends T> list, final ValueGetter<? super T> valueGetter) {
        return valueGetter.getValue(Collections.min(list, new Comparator<T>() {
            @Override
            public int compare(T o1, T o2) {
                // A getValue result of null here throws NullPointerException.
                return valueGetter.getValue(o1).compareTo(valueGetter.getValue(o2));
            }
        }));
    }
    public static <T> double max(List<? extends T> list, final ValueGetter<? super T> valueGetter) {
        return valueGetter.getValue(Collections.max(list, new Comparator<T>() {
            @Override
            public int compare(T o1, T o2) {
                return valueGetter.getValue(o1).compareTo(valueGetter.getValue(o2));
            }
        }));
    }

    public static double scale(double value, double fromMin, double fromMax, double minTo, double maxTo){
        // Example: 5 in 0..10 mapped to 0..100 gives 0 + 5 × (100/10) = 50. Values outside the
        // source range land outside the target range, since nothing clamps them.
        double newValue = minTo + (value-fromMin)*((maxTo-minTo)/(fromMax-fromMin));
        return newValue;
    }

    /**
     * Lets the generic overloads read and write one Double on each element, so any element type
     * can be scaled in place.
     */
    public static interface ValueGetter<T>{
        public Double getValue(T elem);
        public void setValue(T elem, Double value);
    }
}
