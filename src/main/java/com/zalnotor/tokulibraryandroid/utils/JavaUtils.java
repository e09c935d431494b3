package com.zalnotor.tokulibraryandroid.utils;

import android.os.Handler;
import android.os.Looper;

import com.zalnotor.tokulibraryandroid.interfaces.ICallbackEmpty;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

//should contain pure Java utils only, if you need context instance, put it in AndroidUtils
public abstract class JavaUtils {
    private JavaUtils(){
    } //pure static class

    /**
     * Returns a list iterator that will iterate through the list in reverse direction
     *
     * @param list The list to be iterated
     * @return A iterator that goes from the end of list
     */
    public static <T> ListReverser<T> getReversedIterator(List<T> list) {
        return new ListReverser<>(list);
    }

    /**
     *  Calls a method on the UI thread after a delay
     * @param milliseconds The milliseconds after the method will be called
     * @param method The "method" that will be called after "x" milliseconds has elapsed.
     *               everything inside of onCalledBack will be called on UI thread
     */
    public static void runWithDelayOnUiThread(int milliseconds, final ICallbackEmpty method) {
        // The handler is bound to the main looper, so the callback runs on the UI thread whichever
        // thread posts it.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                method.onCalledBack();
            }
        }, milliseconds);
    }

    /**
     * Iterable that goes through the wrapped list in reverse order
     */
    public static class ListReverser<T> implements Iterable<T> {

        /**
         * The cursor is created once per ListReverser, so all iterators share it and the view can
         * be walked only once.
         */
        private ListIterator<T> listIterator;

        public ListReverser(List<T> wrappedList) {
            // Starting at index size puts the cursor after the last element; for [a, b, c],
            // previous() yields c, b, a.
            listIterator = wrappedList.listIterator(wrappedList.size());
        }

        @Override
        public Iterator<T> iterator() {
            return new Iterator<T>() {
                @Override
                public boolean hasNext() {
                    return listIterator.hasPrevious();
                }

                @Override
                public T next() {
                    return listIterator.previous();
                }

                @Override
                public void remove() {
                    // This removes the element last returned by next() from the wrapped list.
                    listIterator.remove();
                }
            };
        }
    }
}
