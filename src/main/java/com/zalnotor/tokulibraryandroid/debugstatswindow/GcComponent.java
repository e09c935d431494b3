/*
 * Samples process memory and Java heap figures on a repeating 100 ms timer and shows them as
 * megabyte values in text views it adds to the parent DebugStatsWindow. initializeComponent must
 * run first: it builds the label and value rows for each requested flag and reads the memory class
 * that the free-memory figure relies on. startGcStatsMonitoring then runs a CountDownTimer whose
 * ticks write the aCurr* fields and call updateStats. updateStats compares each reading with its
 * aPrev* container and rewrites the text only after a change of more than 100 KB.
 * stopGcStatsMonitoring cancels the timer so monitoring can be started again.
 */
package com.zalnotor.tokulibraryandroid.debugstatswindow;

import android.app.ActivityManager;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Debug;
import android.widget.TextView;

import com.zalnotor.tokulibraryandroid.R;
import com.zalnotor.tokulibraryandroid.debugstatswindow.DebugStatsWindow.EDebugWindowFlag;
import com.zalnotor.tokulibraryandroid.utils.MathUtils;

import java.util.EnumSet;

public class GcComponent {
    private static final int NUM_OF_FLOAT_PLACES = 2;
    private static final String VALUE_POSTFIX = " MB";
    /**
     * Bytes per megabyte (1024 * 1024); readings are kept in bytes and divided by this only for
     * display.
     */
    private static final double MB_MULTIPLIER = 1048576d;
    /**
     * Tick interval of the CountDownTimer, in milliseconds.
     */
    private static final int UPDATE_FREQUENCY = 100;
    /**
     * Hysteresis in bytes (100 KB): a stat is redrawn only when it moves by more than this from
     * the last shown value.
     */
    private static final int UPDATE_MAX_MARGIN = 102400;

    /**
     * Each aPrev* container holds the last displayed value in bytes; because it starts at 0, the
     * first reading above 102,400 bytes gets drawn.
     */
    private ValueContainer<Double> aPrevUsedPssMemory = new ValueContainer<>(0d);
    private ValueContainer<Double> aPrevFreeMemory = new ValueContainer<>(0d);
    private ValueContainer<Double> aPrevUsedMemory = new ValueContainer<>(0d);
    private ValueContainer<Double> aPrevAvailableGcMemory = new ValueContainer<>(0d);
    private ValueContainer<Double> aPrevFreeGcMemory = new ValueContainer<>(0d);
    private ValueContainer<Double> aPrevAllocatedGcMemory = new ValueContainer<>(0d);
    /**
     * The String containers mirror the shown text; the total-memory one is passed straight to
     * setText as a CharSequence.
     */
    private ValueContainer<String> aPrevTotalAvailableMemoryStr = new ValueContainer<>("");
    private ValueContainer<String> aPrevUsedPssMemoryStr = new ValueContainer<>("");
    private ValueContainer<String> aPrevFreeMemoryStr = new ValueContainer<>("");
    private ValueContainer<String> aPrevUsedMemoryStr = new ValueContainer<>("");
    private ValueContainer<String> aPrevAvailableGcMemoryStr = new ValueContainer<>("");
    private ValueContainer<String> aPrevFreeGcMemoryStr = new ValueContainer<>("");
    private ValueContainer<String> aPrevAllocatedGcMemoryStr = new ValueContainer<>("");

    /**
     * Memory class in MB from ActivityManager, set once by initializeComponent; onTick derives
     * free memory from it, so it stays 0 until initialization runs.
     */
    private int aPrevTotalAvailableMemory;
    private double aCurrUsedPssMemory;
    private int aCurrTotalAvailableMemory;
    private double aCurrFreeMemory;
    private double aCurrUsedMemory;
    private double aCurrAvailableGcMemory;
    private double aCurrFreeGcMemory;
    private double aCurrAllocatedGcMemory;
    /**
     * Non-null exactly while monitoring runs, which also guards against starting a second timer.
     */
    private CountDownTimer aMemoryTimer = null;
    private DebugStatsWindow aDebugStatsWindowParrent;
    private final Runtime aRuntime = Runtime.getRuntime();
    private final Debug.MemoryInfo aMemoryInfo = new Debug.MemoryInfo();
    private TextView aTotalMemoryTv;
    private TextView aUsedMemoryTv;
    private TextView aFreeMemoryTv;
    private TextView aPssMemoryTv;
    private TextView aAvailableGcHeapTv;
    private TextView aAllocatedGcHeapTv;
    private TextView aFreeGcHeapTv;

    public GcComponent(DebugStatsWindow parent) {
        aDebugStatsWindowParrent = parent;
    }

    void startGcStatsMonitoring() {
        if (aMemoryTimer == null) {
            // Integer.MAX_VALUE ms is about 24.8 days; onFinish restarts the same timer, so ticks
            // continue until stopGcStatsMonitoring cancels it.
            aMemoryTimer = new CountDownTimer(Integer.MAX_VALUE, UPDATE_FREQUENCY) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Each tick samples only the groups enabled in the parent's window settings;
                    // fields of a disabled group keep their last values.
                    if (aDebugStatsWindowParrent.aWindowSettings.aWindowFlags.contains(EDebugWindowFlag.DISPLAY_MEMORY_INFO_STATS)) {
                        Debug.getMemoryInfo(aMemoryInfo);
                        // Debug.MemoryInfo reports kilobytes, so both figures are scaled to bytes
                        // to match the Runtime values and the byte margin.
                        aCurrUsedPssMemory = aMemoryInfo.getTotalPss() * 1024d;
                        // Worked example for the free figure below: memory class 256 and 50,000 KB
                        // private dirty give 268,435,456 - 51,200,000 = 217,235,456 bytes, about
                        // 207.17 MB.
                        aCurrUsedMemory = aMemoryInfo.getTotalPrivateDirty() * 1024d;
                        // The heap limit is read once, in MB, into aPrevTotalAvailableMemory.
                        aCurrFreeMemory = aPrevTotalAvailableMemory * MB_MULTIPLIER - aCurrUsedMemory;
                    }

                    if (aDebugStatsWindowParrent.aWindowSettings.aWindowFlags.contains(EDebugWindowFlag.DISPLAY_GC_STATS)) {
                        // totalMemory is the heap currently reserved by the runtime and freeMemory
                        // the unused part of it, so their difference is the allocated amount in
                        // bytes.
                        aCurrAvailableGcMemory = aRuntime.totalMemory();
                        aCurrFreeGcMemory = aRuntime.freeMemory();
                        aCurrAllocatedGcMemory = aCurrAvailableGcMemory - aCurrFreeGcMemory;
                    }

                    // Runs on every tick, even if no group was sampled; stale fields then match
                    // their stored values and nothing is redrawn.
                    updateStats();
                }

                @Override
                public void onFinish() {
                    // Restarting from onFinish keeps the timer repeating once its long countdown
                    // runs out.
                    start();
                }
            }.start();
        }
    }

    void stopGcStatsMonitoring() {
        if (aMemoryTimer != null) {
            // Cancelling and clearing lets a later startGcStatsMonitoring create a fresh timer.
            aMemoryTimer.cancel();
            aMemoryTimer = null;
        }
    }

    /**
     * Adds the total-memory row unconditionally, then three label/value rows for each flag in
     * windowFlags to the parent window; the value views created here are the ones updateStats
     * writes to, so this must run before monitoring starts.
     */
    void initializeComponent(
            Context activityContext,
            EnumSet<EDebugWindowFlag> windowFlags
    ) {
        TextView labelTv = aDebugStatsWindowParrent.createLabelTv(activityContext);
        aTotalMemoryTv = aDebugStatsWindowParrent.createValueTv(activityContext);
        labelTv.setText(activityContext.getString(R.string.debug_total_memory));
        aTotalMemoryTv.setId(R.id.debug_total_memory_tv);
        aDebugStatsWindowParrent.addStatFieldToDebugWindow(labelTv, aDebugStatsWindowParrent.getLabelLayoutParams());
        aDebugStatsWindowParrent.addStatFieldToDebugWindow(aTotalMemoryTv, aDebugStatsWindowParrent.getValueLayoutParams());

        ActivityManager am = (ActivityManager) activityContext.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass returns MB, so the number is shown as-is with the MB suffix and scaled by
        // MB_MULTIPLIER only in onTick.
        aPrevTotalAvailableMemory = am.getMemoryClass();
        aPrevTotalAvailableMemoryStr.aValue = String.valueOf(aPrevTotalAvailableMemory) + VALUE_POSTFIX;
        // The container itself is passed as the CharSequence; its length and charAt read the
        // String it currently holds.
        aTotalMemoryTv.setText(aPrevTotalAvailableMemoryStr);

        // Only flags present in windowFlags get rows; for a flag left out, its value views stay
        // null.
        for (EDebugWindowFlag type : windowFlags) {
            switch (type) {
                case DISPLAY_MEMORY_INFO_STATS:
                    labelTv = aDebugStatsWindowParrent.createLabelTv(activityContext);
                    aUsedMemoryTv = aDebugStatsWindowParrent.createValueTv(activityContext);
                    labelTv.setText(activityContext.getString(R.string.debug_used_memory));
                    aUsedMemoryTv.setId(R.id.debug_used_memory_tv);
                    aDebugStatsWindowParrent.addStatFieldToDebugWindow(labelTv, aDebugStatsWindowParrent.getLabelLayoutParams());
                    aDebugStatsWindowParrent.addStatFieldToDebugWindow(aUsedMemoryTv, aDebugStatsWindowParrent.getValueLayoutParams());

                    labelTv = aDebugStatsWindowParrent.createLabelTv(activityContext);
                    aFreeMemoryTv = aDebugStatsWindowParrent.createValueTv(activityContext);
                    labelTv.setText(activityContext.getString(R.string.debug_free_memory));
                    aFreeMemoryTv.setId(R.id.debug_free_memory_tv);
                    aDebugStatsWindowParrent.addStatFieldToDebugWindow(labelTv, aDebugStatsWindowParrent.getLabelLayoutParams());
                    aDebugStatsWindowParrent.addStatFieldToDebugWindow(aFreeMemoryTv, aDebugStatsWindowParrent.getValueLayoutParams());

                    labelTv = aDebugStatsWindowParrent.createLabelTv(activityContext);
                    aPssMemoryTv = aDebugStatsWindowParrent.createValueTv(activityContext);
                    labelTv.setText(activityContext.getString(R.string.debug_pss_memory));
                    aPssMemoryTv.setId(R.id.debug_pss_memory_tv);
                    aDebugStatsWindowParrent.addStatFieldToDebugWindow(labelTv, aDebugStatsWindowParrent.getLabelLayoutParams());
                    aDebugStatsWindowParrent.addStatFieldToDebugWindow(aPssMemoryTv, aDebugStatsWindowParrent.getValueLayoutParams());
                    break;
                case DISPLAY_GC_STATS:
                    labelTv = aDebugStatsWindowParrent.createLabelTv(activityContext);
                    aAvailableGcHeapTv = aDebugStatsWindowParrent.createValueTv(activityContext);
                    labelTv.setText(activityContext.getString(R.string.debug_available_gc_heap));
                    aAvailableGcHeapTv.setId(R.id.debug_available_gc_heap_tv);
                    aDebugStatsWindowParrent.addStatFieldToDebugWindow(labelTv, aDebugStatsWindowParrent.getLabelLayoutParams());
                    aDebugStatsWindowParrent.addStatFieldToDebugWindow(aAvailableGcHeapTv, aDebugStatsWindowParrent.getValueLayoutParams());

                    labelTv = aDebugStatsWindowParrent.createLabelTv(activityContext);
                    aAllocatedGcHeapTv = aDebugStatsWindowParrent.createValueTv(activityContext);
                    labelTv.setText(activityContext.getString(R.string.debug_allocated_gc_heap));
                    aAllocatedGcHeapTv.setId(R.id.debug_allocated_gc_heap_tv);
                    aDebugStatsWindowParrent.addStatFieldToDebugWindow(labelTv, aDebugStatsWindowParrent.getLabelLayoutParams());
                    aDebugStatsWindowParrent.addStatFieldToDebugWindow(aAllocatedGcHeapTv, aDebugStatsWindowParrent.getValueLayoutParams());

                    labelTv = aDebugStatsWindowParrent.createLabelTv(activityContext);
                    aFreeGcHeapTv = aDebugStatsWindowParrent.createValueTv(activityContext);
                    labelTv.setText(activityContext.getString(R.string.debug_free_gc_heap));
                    aFreeGcHeapTv.setId(R.id.debug_free_gc_heap_tv);
                    aDebugStatsWindowParrent.addStatFieldToDebugWindow(labelTv, aDebugStatsWindowParrent.getLabelLayoutParams());
                    aDebugStatsWindowParrent.addStatFieldToDebugWindow(aFreeGcHeapTv, aDebugStatsWindowParrent.getValueLayoutParams());
                    break;
            }
        }
    }

    private void updateStats() {
        // Iterates the parent's flag array rather than the settings checked in onTick; each flag
        // listed there needs the value views that initializeComponent creates for it.
        for (EDebugWindowFlag type : aDebugStatsWindowParrent.aWindowFlagsArray) {
            switch (type) {
                case DISPLAY_MEMORY_INFO_STATS:
                    checkIfStatNeedUpdate(aPrevUsedMemory, aCurrUsedMemory, aPrevUsedMemoryStr, aUsedMemoryTv);
                    checkIfStatNeedUpdate(aPrevFreeMemory, aCurrFreeMemory, aPrevFreeMemoryStr, aFreeMemoryTv);
                    checkIfStatNeedUpdate(aPrevUsedPssMemory, aCurrUsedPssMemory, aPrevUsedPssMemoryStr, aPssMemoryTv);
                    break;
                case DISPLAY_GC_STATS:
                    checkIfStatNeedUpdate(aPrevAvailableGcMemory, aCurrAvailableGcMemory, aPrevAvailableGcMemoryStr, aAvailableGcHeapTv);
                    checkIfStatNeedUpdate(aPrevAllocatedGcMemory, aCurrAllocatedGcMemory, aPrevAllocatedGcMemoryStr, aAllocatedGcHeapTv);
                    checkIfStatNeedUpdate(aPrevFreeGcMemory, aCurrFreeGcMemory, aPrevFreeGcMemoryStr, aFreeGcHeapTv);
                    break;
            }
        }
    }

    /**
     * Redraws a stat only when it differs from the last shown value by more than UPDATE_MAX_MARGIN
     * bytes, then stores the new number and text and returns true. E.g. last shown 5,000,000 and
     * current 5,080,000 differ by 80,000, so nothing changes and false is returned; a current
     * value of 5,200,000 differs by -200,000 < -102,400, so it is stored and its text of about
     * 4.96 MB is set.
     */
    private boolean checkIfStatNeedUpdate(ValueContainer<Double> previousValue,
                                          double currValue,
                                          ValueContainer<String> previousStringValue,
                                          TextView textViewToUpdate) {
        boolean isValUpdated = false;
        // The two one-sided checks amount to |prev - curr| > margin; a change of exactly 102,400
        // bytes does not redraw.
        if (previousValue.aValue - currValue > UPDATE_MAX_MARGIN || previousValue.aValue - currValue < -UPDATE_MAX_MARGIN) {
            isValUpdated = true;
            previousValue.aValue = currValue;
            // Converts bytes to MB and passes the result to MathUtils.round with two places; the
            // stored previous value stays in bytes.
            String newStringValue = MathUtils.round(currValue / MB_MULTIPLIER, NUM_OF_FLOAT_PLACES) + VALUE_POSTFIX;
            previousStringValue.aValue = newStringValue;
            textViewToUpdate.setText(newStringValue);
        }

        return isValUpdated;
    }

    /**
     * Mutable value holder that can also be handed to a TextView as its text.
     */
    public static final class ValueContainer<T> implements CharSequence {
        /**
         * GcComponent writes this field directly; the CharSequence methods expose its text only
         * when it holds a String.
         */
        private T aValue;

        /**
         * Private, so only the enclosing GcComponent creates containers.
         */
        private ValueContainer(T initialValue) {
            aValue = initialValue;
        }

        @Override
        public int length() {
            // Non-String values such as the Double containers act as an empty sequence: length 0,
            // charAt gives '\0' and subSequence gives null.
            return aValue instanceof String ? ((String) aValue).length() : 0;
        }

        @Override
        public char charAt(int index) {
            return aValue instanceof String ? ((String) aValue).charAt(index) : '\0';
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return aValue instanceof String ? ((String) aValue).subSequence(start, end) : null;
        }

        @Override
        public String toString() {
            // Unlike the other methods this works for any held type; a Double container gives its
            // number's text.
            return aValue.toString();
        }
    }
}
