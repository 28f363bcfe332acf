/*
 * Plain loading types: a result pairs a value with a loading flag, and EventSink records every
 * emitted result in order.
 */
package unnamed

interface ValueSource {
    val value: Any?
}

data class LoadResult(val value: Any?, val loading: Boolean)

/** Keeps each result it is given, in order, for its creator to read. */
class EventSink {
    val results = mutableListOf<LoadResult>()

    fun emit(result: LoadResult) {
        results += result
    }
}

class LoadItem

class LoadConfig

class Owner

class Scope
