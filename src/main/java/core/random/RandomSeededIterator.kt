/*
 * Lazily yields a random start value in 65536..2147483647, then each value from getNextValue
 * applied to the previous one, ending when getNextValue returns null.
 */
package core.random

import java.util.NoSuchElementException

class RandomSeededIterator(@JvmField val getNextValue: (Any) -> Any?) : Iterator<Any> {
    @JvmField
    var nextItem: Any? = null
    @JvmField
    var nextState: Int = -2

    fun calcNext() {
        nextItem = if (nextState == -2) {
            RandomSource.provider.getRandom().nextInt(2147418112) + 65536
        }
        else {
            getNextValue(nextItem!!)
        }
        nextState = if (nextItem == null) 0 else 1
    }

    override fun hasNext(): Boolean {
        if (nextState < 0) {
            calcNext()
        }

        return nextState == 1
    }

    override fun next(): Any {
        if (nextState < 0) {
            calcNext()
        }

        if (nextState == 0) {
            throw NoSuchElementException()
        } else {
            val result = nextItem as Any
            nextState = -1
            return result
        }
    }
}
