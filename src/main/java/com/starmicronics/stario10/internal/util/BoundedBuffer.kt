/*
 * Lock-guarded FIFO buffer of at most maxSize items. Reads advance consumedCount instead of
 * removing items, so taken items stay in the list until overflow, removeRange or clear drops them.
 * peek and peekAll return copies of unread items from consumedCount on, and take also advances the
 * index. discardRange and takeRange use ranges relative to the first unread item. Writers hold
 * readLock and then writeLock, while pure reads hold only writeLock.
 */
package com.starmicronics.stario10.internal.util

import android.util.Range

internal class BoundedBuffer<T>(private var maxSize: Int = 65535) {
    private val readLock = Object()
    private val writeLock = Object()
    private val items = mutableListOf<T>()
    // Number of items already taken; they stay in the list until removed
    private var consumedCount = 0

    fun add(value: T) {
        addAll(listOf(value))
    }

    fun addAll(values: Collection<T>) {
        synchronized(readLock) {
            synchronized(writeLock) {
                // Overflow drops the oldest items, taken or not. With maxSize 4, three items held
                // and two added, the first item is removed; more values than maxSize keep only
                // their last maxSize.
                items.addAll(values)
                if (maxSize < items.size) {
                    removeRange(Range(0, items.size - maxSize))
                }
            }
        }
    }

    fun peek(size: Int): Collection<T> {
        synchronized(writeLock) {
            var count = size

            // Clamps the request to unread items: with 10 items, 7 consumed and size 5, count
            // becomes 3 and indices 7 to 9 are returned.
            if (items.size - consumedCount < count) {
                count = items.size - consumedCount
            }

            return if (count == 0) {
                emptyList()
            } else {
                items.slice(consumedCount until consumedCount + count)
            }
        }
    }

    fun peekRange(range: Range<Int>): Collection<T> {
        // Range bounds are relative to the first unread item, and upper is used as an exclusive
        // end; bounds outside the unread items make subList throw.
        return peekAll().toList().subList(range.lower, range.upper)
    }

    fun peekAll(): Collection<T> {
        synchronized(writeLock) {
            return peek(items.size)
        }
    }

    fun discardRange(range: Range<Int>) {
        synchronized(readLock) {
            synchronized(writeLock) {
                // Shifted by consumedCount, so range 0 to 2 drops the first two unread items while
                // consumedCount stays unchanged.
                items.subList(consumedCount + range.lower, consumedCount + range.upper).clear()
            }
        }
    }

    fun removeRange(range: Range<Int>) {
        synchronized(readLock) {
            synchronized(writeLock) {
                items.subList(range.lower, range.upper).clear()

                // Keeps consumedCount on the next unread item after absolute indices are removed.
                // With consumedCount 5, removing 0 to 3 leaves it at 2. Removing 3 to 7 sets it to
                // 3, which also drops unread items 5 and 6.
                if (range.lower <= consumedCount && consumedCount < range.upper) {
                    consumedCount = range.lower
                } else if (range.upper - 1 < consumedCount) {
                    consumedCount -= range.upper - range.lower
                }
            }
        }
    }

    fun take(size: Int): Collection<T> {
        synchronized(readLock) {
            synchronized(writeLock) {
                val data = peek(size)
                consumedCount += data.size

                return data
            }
        }
    }

    fun takeRange(range: Range<Int>): Collection<T> {
        synchronized(readLock) {
            synchronized(writeLock) {
                val data = peekRange(range)
                discardRange(range)

                return data
            }
        }
    }

    fun clear() {
        synchronized(readLock) {
            synchronized(writeLock) {
                items.clear()
                consumedCount = 0
            }
        }
    }

    fun available(): Int {
        synchronized(writeLock) {
            return items.size - consumedCount
        }
    }

    fun poll(): T? {
        val result = take(1)

        return if (result.isEmpty()) null
        else result.first()
    }
}
