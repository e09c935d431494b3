package com.zalnotor.tokulibraryandroid.enums;

import android.content.res.Resources;
import android.support.annotation.Nullable;

import com.zalnotor.tokulibraryandroid.interfaces.IToStringFormConvertable;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

/** Enriches the behaviour of the EnumSet class by adding several utility methods.
 *
 * Since EnumSet is a class which can not be directly instantiated and that only provides static
 * methods for constructing EnumSets, this class duplicates the static factory interface of
 * EnumSet, but inherits from the LinkedHashSet class, so the insertion order of the elements
 * is kept.<p><p>
 *
 * <b>NOTE:</b><br>
 * The serialization process of this class and EnumSet is NOT compatible.<p><p>
 *
 * @see IToStringFormConvertable IToStringFormConvertable
 * @param <E> The enum class which this Set will contain */

@SuppressWarnings("UnusedDeclaration") public class EnhancedEnumSet<E extends Enum<E>> extends LinkedHashSet<E> {
    /** The serial version UID value */
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty EnhancedEnumSet with the specified element type.
     *
     * @param <E> The class of the specified element type
     * @param elementType the class object of the element type for this EnhancedEnumSet
     *
     * @return an empty EnhancedEnumSet with the specified element type
     *
     * @see java.util.EnumSet#noneOf(Class)
     */
    @SuppressWarnings("UnusedParameters") public static <E extends Enum<E>> EnhancedEnumSet<E> noneOf(Class<E> elementType) {
        // The elementType argument is not stored, so an empty set carries no record of its enum
        // type.
        return new EnhancedEnumSet<>();
    }

    /**
     * Creates an EnhancedEnumSet with the specified element type and initially containing all of
     * the elements of this type.
     *
     * @param <E> The class of the elementType
     * @param elementType the class object for the element type of this enum set
     *
     * @return an EnhancedEnumSet with the specified element type and initially containing all of
     *         the elements of this type
     *
     * @see java.util.EnumSet#allOf(Class)
     */
    public static <E extends Enum<E>> EnhancedEnumSet<E> allOf(Class<E> elementType) {
        EnhancedEnumSet<E> retVal = new EnhancedEnumSet<>();
        // Elements are added in declaration order, which the insertion-ordered set then keeps for
        // iteration and getItemAt.
        for (E val : elementType.getEnumConstants())
            retVal.add(val);
        return retVal;
    }

    /**
     * Creates an EnhancedEnumSet initially containing all the elements of the specified EnumSet.
     *
     * @param <E> The class of the passed EnumSet.
     * @param s the EnumSet from which to initialize this EnhancedEnumSet
     *
     * @return an EnhancedEnumSet containing the elements of s
     *
     * @throws NullPointerException
     * @see java.util.EnumSet#copyOf(EnumSet)
     * @see #copyOf(EnumSet)
     */
    public static <E extends Enum<E>> EnhancedEnumSet<E> copyOf(EnumSet<E> s) {
        EnhancedEnumSet<E> retVal = new EnhancedEnumSet<>();
        // An EnumSet iterates in ordinal order, so the copy keeps declaration order. A null s
        // throws NullPointerException here.
        for (E val : s) {
            retVal.add(val);
        }
        return retVal;
    }

    /**
     * Creates an EnhancedEnumSet initially containing all the elements of the specified
     * Collection.
     *
     * @param <E> The class of the elements in the passed Collection.
     * @param c the Collection from which to initialize this EnhancedEnumSet
     *
     * @return an EnhancedEnumSet containing the elements of c
     *
     * @throws NullPointerException
     * @see java.util.EnumSet#copyOf(Collection)
     * @see #copyOf(Collection)
     */
    public static <E extends Enum<E>> EnhancedEnumSet<E> copyOf(Collection<E> c) {
        EnhancedEnumSet<E> retVal = new EnhancedEnumSet<>();
        // This keeps the iteration order of c and drops repeated elements, leaving each at its
        // first position. A null c throws NullPointerException.
        for (E val : c) {
            retVal.add(val);
        }
        return retVal;
    }

    /**
     * Creates an EnumSet with the same type as the specified EnumSet and initially containing all
     * elements in this type, that are not contained in the specified EnumSet.
     *
     * @param <E> the class of the passed EnumSet
     * @param s the EnumSet from which to initialize this EnumSet
     *
     * @return an EnumSet with the same element type as s
     *
     * @throws NullPointerException
     * @see java.util.EnumSet#complementOf(EnumSet)
     */
    public static <E extends Enum<E>> EnhancedEnumSet<E> complementOf(EnumSet<E> s) {
        EnhancedEnumSet<E> retVal = new EnhancedEnumSet<>();
        // EnumSet knows its enum type even when s is empty, whose complement is every constant.
        // The result follows declaration order.
        for (E val : EnumSet.complementOf(s)) {
            retVal.add(val);
        }
        return retVal;
    }

    /**
     * Creates an EnhancedEnumSet initially containing the specified element.
     *
     * @param <E> The class of the specified element
     * @param e the element which this EnhancedEnumSet will initially contain
     *
     * @return an EnhancedEnumSet initially containing the specified element
     *
     * @see java.util.EnumSet#of(Enum)
     */
    public static <E extends Enum<E>> EnhancedEnumSet<E> of(E e) {
        EnhancedEnumSet<E> retVal = new EnhancedEnumSet<>();
        retVal.add(e);
        return retVal;
    }

    /**
     * Creates an EnhancedEnumSet containing the specified elements
     *
     * @param <E>
     * @param e1
     * @param e2
     *
     * @return an EnhancedSet containing the specified elements
     *
     * @see java.util.EnumSet#of(Enum, Enum)
     */
    public static <E extends Enum<E>> EnhancedEnumSet<E> of(E e1, E e2) {
        EnhancedEnumSet<E> retVal = new EnhancedEnumSet<>();
        // A repeated argument is ignored and keeps the position of its first occurrence. For
        // example, of(B, A, B) iterates as B, A.
        retVal.add(e1);
        retVal.add(e2);
        return retVal;
    }

    /**
     * Creates an EnhancedEnumSet containing the specified elements.
     *
     * @param <E>
     * @param e1
     * @param e2
     * @param e3
     *
     * @return an EnhancedEnumSet containing the specified elements
     *
     * @see java.util.EnumSet#of(Enum, Enum, Enum)
     */
    public static <E extends Enum<E>> EnhancedEnumSet<E> of(E e1, E e2, E e3) {
        EnhancedEnumSet<E> retVal = new EnhancedEnumSet<>();
        retVal.add(e1);
        retVal.add(e2);
        retVal.add(e3);
        return retVal;
    }

    /**
     * Creates an EnhancedEnumSet containing the specified elements.
     *
     * @param <E>
     * @param e1
     * @param e2
     * @param e3
     * @param e4
     *
     * @return an EnhancedEnumSet containing the specified elements
     *
     * @see java.util.EnumSet#of(Enum, Enum, Enum, Enum)
     */
    public static <E extends Enum<E>> EnhancedEnumSet<E> of(E e1, E e2, E e3, E e4) {
        EnhancedEnumSet<E> retVal = new EnhancedEnumSet<>();
        retVal.add(e1);
        retVal.add(e2);
        retVal.add(e3);
        retVal.add(e4);
        return retVal;
    }

    /**
     * Creates an EnhancedEnumSet containing the specified elements.
     *
     * @param <E>
     * @param e1
     * @param e2
     * @param e3
     * @param e4
     * @param e5
     *
     * @return an EnhancedEnumSet containing the specified elements
     *
     * @see java.util.EnumSet#of(Enum, Enum, Enum, Enum, Enum)
     */
    public static <E extends Enum<E>> EnhancedEnumSet<E> of(E e1, E e2, E e3, E e4, E e5) {
        EnhancedEnumSet<E> retVal = new EnhancedEnumSet<>();
        retVal.add(e1);
        retVal.add(e2);
        retVal.add(e3);
        retVal.add(e4);
        retVal.add(e5);
        return retVal;
    }

    /**
     * Creates an EnhancedEnumSet with initial elements.
     *
     * @param <E>
     * @param e1
     * @param es
     *
     * @return an EnhancedEnumSet with initial elements
     *
     * @see java.util.EnumSet#of(Enum, Enum[])
     */
    @SafeVarargs public static <E extends Enum<E>> EnhancedEnumSet<E> of(E e1, E... es) {
        EnhancedEnumSet<E> retVal = new EnhancedEnumSet<>();
        // e1 always comes first, followed by es in the order given. Duplicates keep the position
        // they were first added at.
        retVal.add(e1);
        for (E val : es)
            retVal.add(val);
        return retVal;
    }

    /**
     * Creates an EnhancedEnumSet initially containing all the elements in the specified range.
     *
     * @param <E> The type of elements in this EnhancedEnumSet
     * @param from the first element in the range
     * @param to the last element in the range
     *
     * @return an EnhancedEnumSet initially containing all the elements in the specified range
     *
     * @throws NullPointerException
     * @see java.util.EnumSet#range(Enum, Enum)
     */
    public static <E extends Enum<E>> EnhancedEnumSet<E> range(E from, E to) {
        EnhancedEnumSet<E> retVal = new EnhancedEnumSet<>();
        // EnumSet.range throws IllegalArgumentException when from is declared after to. The
        // elements arrive in ordinal order.
        retVal.addAll(EnumSet.range(from, to));
        return retVal;
    }

    /**
     * Gets an element at a specified position in this EnhancedEnumSet.
     *
     * @param index the position of the element that should be returned
     *
     * @return the element at an index
     *
     * @throws IllegalArgumentException if the passed index is negative or exceeds the size of
     *         this EnhancedEnumSet
     */
    public @Nullable E getItemAt(int index) {
        // Positions follow insertion order, not ordinal order.
        if ((index < 0) || (index >= size()))
            throw new IllegalArgumentException("The passed index value: " + index + ", exceeds the size of this EnumSet: " + size());
        Iterator<E> iterator = iterator();
        @Nullable E e;
        // Each call walks the iterator from the start, so its cost grows with the index.
        for (int count = 0; iterator.hasNext(); count++) {
            e = iterator.next();
            if (count == index)
                return e;
        }
        e = null;
        return e;
    }

    /**
     * Returns an array of String containing the string form of the elements comprised in this
     * EnhancedEnumSet<E>. The string form of the elements is obtained by calling the
     * <code>toString()</code> method on the elements.
     *
     * @return an array of String containing the string form of the elements comprised in this
     *         EnumSet, an empty array if this EnumSet is empty
     *
     * @see IToStringFormConvertable
     * @see #toStringArray(Resources)
     */
    @SuppressWarnings("JavaDoc") public String[] toStringArray() {
        // A null Resources always selects the toString() path.
        return toStringArray(null);
    }

    /**
     * Returns an array of String containing the string form of the elements comprised in this
     * EnhancedEnumSet<E>. The string form of the elements is obtained either by calling the
     * <code>toString()</code> method, or, in case the first element in this EnhancedEnumSet
     * implements the IToStringFormConvertable interface, by calling the
     * <code>getStringForm(Resources r)</code> method.
     *
     * @param res the Resources object instance which will be used to retrieve the String form of
     *            the elements that implements the IToStringFormConvertable interface
     *
     * @return an array of String containing the string form of the elements comprised in this
     *         EnumSet, an empty array if this EnumSet is empty
     *
     * @see IToStringFormConvertable
     * @see #toStringArray()
     */
    public String[] toStringArray(Resources res) {
        String[] retVal;
        if (size() == 0)
            retVal = new String[0];
        else {
            retVal = new String[size()];
            // Every element has the same enum type E, so if the first one implements
            // IToStringFormConvertable, all of them do.
            if ((res != null) && (getItemAt(0) instanceof IToStringFormConvertable)) {
                // Each getItemAt(i) call restarts the walk from the beginning, so filling the
                // array takes time quadratic in size.
                for (int i = 0; i < size(); i++) {
                    retVal[i] = ((IToStringFormConvertable) getItemAt(i)).getStringForm(res);
                }
            } else {
                for (int i = 0; i < size(); i++) {
                    retVal[i] = getItemAt(i).toString();
                }
            }
        }
        return retVal;
    }
}
