/*
 * Bounded FIFO of warnings paired with a lookup map by ID, where adding past capacity drops the
 * oldest entries first. Every method except GetWarningsCount and SetCapacity locks the list, and
 * GetWarningsIterator and GetWarnings return copies of the list, so callers can walk them while
 * other threads add.
 */
package pl.weltarix.lanrera.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Collection of Warnings
 */
public class MWarningsCollection {

    ///FIFO FOR WARNINGS
    protected int m_Capacity = 128;

    protected int m_WarningsCount = 0;
    protected HashMap<String, MWarning> m_WarningsLUT = new HashMap<String, MWarning>();
    protected LinkedList<MWarning> m_Warnings = new LinkedList<MWarning>();

    public int GetWarningsCount() {
        return m_WarningsCount;
    }

    public void AddWarning(MWarning warning) {
        synchronized (m_Warnings) {
            // The new warning is counted before trimming, so with capacity 128 and 128 already
            // held the count reaches 129 and the loop drops one oldest entry before the add.
            m_WarningsCount++;
            ///DELETE OLD WARNINGS
            for (int i = m_WarningsCount - m_Capacity; i > 0; i--) {
                MWarning oldest = m_Warnings.getFirst();
                // A newer warning with the same ID keeps its map entry.
                if (m_WarningsLUT.get(oldest.m_ID) == oldest) {
                    m_WarningsLUT.remove(oldest.m_ID);
                }
                m_Warnings.removeFirst();
                m_WarningsCount--;
            }
            ///ADD WARNING
            m_Warnings.add(warning);
            m_WarningsLUT.put(warning.m_ID, warning);
        }
    }

    /**
     * A lower capacity takes effect on the next AddWarning, which trims all of the excess at once.
     */
    public void SetCapacity(int capacity) {
        m_Capacity = capacity;
    }

    public Iterator<MWarning> GetWarningsIterator() {
        synchronized (m_Warnings) {
            return ((LinkedList<MWarning>) m_Warnings.clone()).iterator();
        }
    }

    public LinkedList<MWarning> GetWarnings() {
        synchronized (m_Warnings) {
            return (LinkedList<MWarning>) m_Warnings.clone();
        }
    }

    public MWarning GetLastWarning() {
        synchronized (m_Warnings) {
            // getLast throws NoSuchElementException when the collection is empty.
            return m_Warnings.getLast();
        }
    }

    public MWarning GetWarning(String id) {
        synchronized (m_Warnings) {
            return m_WarningsLUT.get(id);
        }
    }

    /**
     * Deletes warning by given ID.
     *
     * @param ID of warning
     */
    public void DeleteWarning(String ID) {
        synchronized (m_Warnings) {
            MWarning warning = m_WarningsLUT.get(ID);
            m_WarningsLUT.remove(ID);
            // The count drops only when a list element was actually removed, which keeps it equal
            // to the list size.
            if (m_Warnings.remove(warning)) {
                m_WarningsCount--;
            }
        }
    }

    public void Clear() {
        synchronized (m_Warnings) {
            m_WarningsLUT.clear();
            m_Warnings.clear();
            m_WarningsCount = 0;
        }
    }
}// public class MWarningsCollection
