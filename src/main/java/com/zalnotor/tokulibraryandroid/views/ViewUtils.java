/*
 * Static helpers that search an Android view hierarchy and convert density-independent sizes to
 * pixels. Each search walks a ViewGroup's children in index order and never tests the root itself.
 * getViewsById and the first/last type searches recurse into nested groups, while getViewsByType
 * checks direct children only. The conversions read the display metrics of the given Resources and
 * round to the nearest pixel.
 */
package com.zalnotor.tokulibraryandroid.views;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

abstract public class ViewUtils
{
    public static FrameLayout getRootLayoutContainer( Activity activity )
    {
        return (FrameLayout)( activity.findViewById( android.R.id.content ) );
    }

    /**
     * Depth-first, and a nested group's matches are added before the group itself is tested: a
     * group with id 5 holding a child with id 5 yields the child, then the group. Nothing matches
     * when searchedId is NO_ID.
     */
    public static ArrayList<View> getViewsById( ViewGroup root, int searchedId )
    {
        ArrayList<View> views = new ArrayList<View>();

        int childCount = root.getChildCount();

        for ( int iterator = 0; iterator < childCount; iterator++ )
        {
            View child = root.getChildAt( iterator );

            if ( child instanceof ViewGroup )
            {
                views.addAll( getViewsById((ViewGroup)child, searchedId ) );
            }

            // put views here

            int objId = child.getId();

            if ( objId != View.NO_ID && objId == searchedId )
            {
                views.add( child );
            }
        }

        return views;
    }

    /**
     * An exact class match always counts, and instances of subclasses count only when the flag is
     * false. Only root's direct children are examined.
     */
    public static <T extends View> ArrayList<T> getViewsByType( ViewGroup root, Class<T> searchedViewType, boolean lookForExactMatchIgnoringDerivedClasses )
    {
        ArrayList<T> views = new ArrayList<T>();

        int childCount = root.getChildCount();

        for ( int iterator = 0; iterator < childCount; iterator++ )
        {
            View child = root.getChildAt( iterator );

            if ( child.getClass() == searchedViewType || ( !lookForExactMatchIgnoringDerivedClasses && searchedViewType.isInstance( child ) ) )
            {
                views.add( (T)child );
            }
        }

        return views;
    }

    /**
     * Pre-order depth-first search for the first view whose class equals searchedType exactly;
     * subclasses never match. A matching group is returned without looking inside it, and a hit at
     * any depth ends every enclosing loop.
     */
    public static <T> T getFirstViewByType( ViewGroup root, Class<T> searchedType )
    {
        T returnView = null;

        int childCount = root.getChildCount();

        for ( int iterator = 0; iterator < childCount; iterator++ )
        {
            View child = root.getChildAt( iterator );

            if ( child.getClass() == searchedType )
            {
                returnView = (T)child;

                break;
            }
            else if ( child instanceof ViewGroup )
            {
                returnView = getFirstViewByType((ViewGroup)child, searchedType );
            }

            if ( returnView != null )
            {
                break;
            }
        }

        return returnView;
    }

    public static <T> T getLastViewByType( ViewGroup root, Class<T> searchedType )
    {
        return getLastViewByType( root, searchedType, true );
    }

    /**
     * Keeps overwriting the result while scanning, so the last match in depth-first order wins,
     * and a matching child is not searched inside. Example: children A (match) then group G
     * holding match B gives B, but if G itself matched, the result is G.
     */
    public static <T> T getLastViewByType( ViewGroup root, Class<T> searchedType, boolean lookForExactMatchIgnoringDerivedClasses )
    {
        T returnView = null;

        int childCount = root.getChildCount();

        for ( int iterator = 0; iterator < childCount; iterator++ )
        {
            View child = root.getChildAt( iterator );

            if ( child.getClass() == searchedType || ( !lookForExactMatchIgnoringDerivedClasses && searchedType.isInstance( child ) ) )
            {
                returnView = (T)child;
            }
            else if ( child instanceof ViewGroup )
            {
                T innerView = getLastViewByType( (ViewGroup)child, searchedType, lookForExactMatchIgnoringDerivedClasses );

                if ( innerView != null )
                {
                    returnView = innerView;
                }
            }
        }

        return returnView;
    }

    /**
     * Compares by reference and returns -1 when either argument is null or child is not a direct
     * child of parent.
     */
    public static int getIndexOfChildInParent( View child, ViewGroup parent )
    {
        if ( child != null && parent != null )
        {
            for ( int iterator = 0; iterator < parent.getChildCount(); iterator++ )
            {
                if ( parent.getChildAt( iterator ) == child )
                {
                    return iterator;
                }
            }

            return -1;
        }

        return -1;
    }

    public static int getPixelsFromDip( float dip, Resources resources )
    {
        DisplayMetrics metrics = resources.getDisplayMetrics();

        // Adding 0.5 before truncating rounds to nearest for non-negative results: 10 dip at
        // density 1.5 gives 15, and 3 dip gives 4.5 + 0.5, so 5.
        return (int)( dip * metrics.density + 0.5f );
    }

    public static int getPixelsFromSp( float sp, Resources resources )
    {
        DisplayMetrics metrics = resources.getDisplayMetrics();

        return (int)( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_SP, sp, metrics ) + 0.5f );
    }

    public static float getDensityScale( Resources resources )
    {
        DisplayMetrics metrics = resources.getDisplayMetrics();

        return metrics.density;
    }
}
