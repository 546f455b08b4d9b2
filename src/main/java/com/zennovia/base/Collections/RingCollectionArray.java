/*
 * Keeps elements in a power-of-two array used as a double-ended ring. mHead is the first live slot
 * and mTail is the slot after the last, and every index is wrapped with mCapacityBitmask instead
 * of a modulo. An insert at either end moves one index, and when the two indexes meet the ring is
 * full, so doubleCapacity unrolls it into an array twice the size. add() also acts as an object
 * pool: popFirst(false) leaves the object in its slot, and the next add() steps the head back onto
 * that slot and returns the same object. All of the ring's own public methods except release are
 * synchronized on the instance.
 */
package com.zennovia.base.Collections;

import com.zennovia.base.Helpers.FJLog;

public class RingCollectionArray<E> {

    /**
     * Backing array whose length is always a power of two, so mCapacityBitmask is always the
     * length minus one.
     */
    private volatile E[] mElements;
    /**
     * Index of the first element; inserts at the front move it down by one, with wraparound.
     */
    private volatile int mHead;
    /**
     * Index one past the last element; mHead == mTail means empty, because a full ring is doubled
     * straight away.
     */
    private volatile int mTail;
    /**
     * Capacity minus one; and-ing with it wraps indexes, e.g. with 7, (7 + 1) & 7 = 0 and (0 - 1)
     * & 7 = 7.
     */
    private volatile int mCapacityBitmask;
    /**
     * May be null, but add() then throws IllegalArgumentException when it lands on an empty slot.
     */
    private onInitCallbackInterface mInitCallback;

    /**
     * Supplies a new element when add() lands on an empty slot, and fills slots up front when
     * immediateAllocate is true.
     */
    public interface onInitCallbackInterface<E> {
        E onInitCallback();
    }

    /**
     * Receives each slot of the backing array in release(), null slots included.
     */
    public interface onReleaseCallbackInterface<E> {
        void onReleaseCallback(E element);
    }

    /**
     * Called right after an insert made mHead equal mTail, so all n slots hold elements. It copies
     * the r slots from mHead to the array end first, then the mHead slots before them, so the
     * elements sit in order from index 0 and the tail lands at n. Example: n 8, mHead 5 gives r 3,
     * and slots 5..7 then 0..4 fill new slots 0..7.
     */
    private synchronized void doubleCapacity() {
        int n = mElements.length;
        int r = n - mHead;
        int newCapacity = n << 1;
        FJLog.debug("RingAllocationArray", "double capacity: " + newCapacity + ", n=" + n + ", r=" + r + ", mHead=" + mHead);
        // For n = 2^30 the shift overflows to a negative int, which this check turns into an
        // exception.
        if (newCapacity < 0) throw new RuntimeException("Max array capacity exceeded");

        Object[] a = new Object[newCapacity];
        System.arraycopy(mElements, mHead, a, 0, r);
        System.arraycopy(mElements, 0, a, r, mHead);
        mElements = (E[]) a;
        mHead = 0;
        mTail = n;
        mCapacityBitmask = newCapacity - 1;
    }

    public RingCollectionArray(int numElements, onInitCallbackInterface initInterface, boolean immediateAllocate) {
        if (numElements <= 0) {
            throw new IllegalArgumentException("Capacity must be positive");
        } else {
            int initialCapacity = numElements;
            // Round up to the next power of two so the bitmask works
            if (Integer.bitCount(numElements) != 1)
                initialCapacity = Integer.highestOneBit(numElements) << 1;
            // Example: numElements 5 has bitCount 2, highestOneBit gives 4, and the shift gives 8,
            // so the mask is 7.
            mCapacityBitmask = initialCapacity - 1;
            mElements = (E[]) new Object[initialCapacity];
            // Prefilled objects sit in slots 0..numElements-1 while mHead and mTail stay 0, so the
            // ring is still empty; add() returns them instead of calling the callback once the
            // head reaches their slots.
            if (initInterface != null && immediateAllocate) {
                for (int i = 0; i < numElements; i++) {
                    this.mElements[i] = (E) initInterface.onInitCallback();
                }
            }
            mInitCallback = initInterface;

        }
    }

    /**
     * index counts from the front: with mHead 6 and mask 7, index 3 reads slot (6 + 3) & 7 = 1.
     */
    public synchronized E get(int index) {
        if (index < 0 || index >= size()) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return mElements[(mHead + index) & mCapacityBitmask];
    }

    /**
     * Replaces an element at a live position only; it cannot grow the ring, since index must be
     * below size().
     */
    public synchronized void put(E element, int index) {
        if (index < 0 || index >= size()) {
            throw new ArrayIndexOutOfBoundsException();
        }
        mElements[(mHead + index) & mCapacityBitmask] = element;
    }

    /**
     * Grows the ring at the front and returns the object now there. An object already in that slot
     * is reused, and only an empty slot gets a fresh one from the init callback. The full check
     * runs before the slot is read, so after doubling mHead is 0 and the slot's object has moved
     * there.
     */
    public synchronized E add() {
        mHead = (mHead - 1) & mCapacityBitmask;
        if (mHead == mTail) doubleCapacity();
        if (mElements[mHead] == null) {
            if (mInitCallback != null) {
                mElements[mHead] = (E) mInitCallback.onInitCallback();
            } else {
                throw new IllegalArgumentException("On Init callback must be not null");
            }
        }
        return mElements[mHead];
    }

    public synchronized E getFirst() {
        // Both getters throw on an empty ring, while popFirst and popLast return null instead.
        if (mHead == mTail) {
            throw new java.lang.ArrayIndexOutOfBoundsException();
        }
        return mElements[mHead];
    }

    public synchronized E getLast() {
        if (mHead == mTail) {
            throw new java.lang.ArrayIndexOutOfBoundsException();
        }
        // (mTail - 1) wraps, so a tail of 0 reads the array's last slot.
        return mElements[(mTail - 1) & mCapacityBitmask];
    }

    public synchronized void addFirst(E e) {
        // The element is stored before the full check, so doubleCapacity copies it to index 0.
        mElements[mHead = (mHead - 1) & mCapacityBitmask] = e;
        if (mHead == mTail)
            doubleCapacity();
    }

    public synchronized void addLast(E e) {
        // mTail always points at a free slot, so it is written first and then advanced; reaching
        // mHead means the ring is full.
        mElements[mTail] = e;
        if ((mTail = (mTail + 1) & mCapacityBitmask) == mHead)
            doubleCapacity();
    }

    /**
     * Returns null on an empty ring; dispose chooses whether the slot is nulled or keeps its
     * object for a later add().
     */
    public synchronized E popFirst(boolean dispose) {
        E result = null;
        if (mHead != mTail) {
            result = mElements[mHead];
            if (dispose)
                mElements[mHead] = null;
            mHead = (mHead + 1) & mCapacityBitmask;
        }
        return result;
    }

    /**
     * Returns null on an empty ring; the tail steps back with wraparound, so a tail of 0 pops the
     * array's last slot.
     */
    public synchronized E popLast(boolean dispose) {
        E result = null;
        if (mHead != mTail) {
            int index = (mTail - 1) & mCapacityBitmask;
            result = mElements[index];
            if (dispose)
                mElements[index] = null;
            mTail = index;
        }
        return result;
    }

    /**
     * Nulls the first numOfElements slots in two runs, from mHead to the array end and then from
     * index 0. Example with length 8, mHead 6 and count 4: slots 6 and 7 are nulled and mHead
     * wraps to 0, then slots 0 and 1 are nulled, leaving mHead 2.
     */
    public synchronized void removeFromStart(int numOfElements) {
        if (numOfElements <= 0) {
            return;
        }
        if (numOfElements > size()) {
            throw new java.lang.ArrayIndexOutOfBoundsException();
        }

        int index = 0;
        int end = mElements.length;

        end = numOfElements < (end - mHead) ? mHead + numOfElements : end;

        for (index = mHead; index < end; index++) {
            mElements[index] = null;
        }

        int size = end - mHead;
        numOfElements -= size;
        mHead = (mHead + size) & mCapacityBitmask;

        if (numOfElements > 0) {
            for (index = 0; index < numOfElements; index++) {
                mElements[index] = null;
            }
            mHead = numOfElements;
        }
    }

    /**
     * Mirrors removeFromStart, working back from mTail. Example with length 8, mTail 2 and count
     * 4: slots 0 and 1 are nulled and mTail becomes 0, then slots 6 and 7 are nulled, leaving
     * mTail 6.
     */
    public synchronized void removeFromEnd(int numOfElements) {
        if (numOfElements <= 0) {
            return;
        }
        if (numOfElements > size()) {
            throw new java.lang.ArrayIndexOutOfBoundsException();
        }

        int index = 0;
        int end = 0;

        end = numOfElements < mTail ? mTail - numOfElements : end;

        for (index = end; index < mTail; index++) {
            mElements[index] = null;
        }

        int size = mTail - end;
        numOfElements -= size;
        mTail -= size;

        if (numOfElements > 0) {
            end = mElements.length;
            mTail = end;
            int newTail = end - numOfElements;
            for (index = newTail; index < mTail; index++) {
                mElements[index] = null;
            }
            mTail = newTail;
        }
    }

    /**
     * Nulls every live slot, so add() cannot reuse the objects that were in them.
     */
    public synchronized void clear() {
        removeFromStart(size());
    }

    public synchronized int size() {
        // The mask makes the difference wrap: mHead 6, mTail 1 and mask 7 give (1 - 6) & 7 = 3.
        return (mTail - mHead) & mCapacityBitmask;
    }

    public synchronized boolean isEmpty() {
        return mHead == mTail;
    }

    /**
     * Hands every slot of the backing array to the callback, including null ones and objects kept
     * from popped slots, and nulls each one.
     */
    public void release(onReleaseCallbackInterface releaseInterface) {
        for (int i = 0; i < mElements.length; i++) {
            if (releaseInterface != null)
                releaseInterface.onReleaseCallback(mElements[i]);
            mElements[i] = null;
        }
        clear();
    }


}
