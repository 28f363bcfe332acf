/*
 * Checks that StateHolder.load, given three items and an initial value, emits only one result:
 * that value, with loading false.
 */
package unnamed

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class StateHolderTest {
    private val sink = EventSink()
    private val holder = StateHolder(
        listOf(LoadItem(), LoadItem(), LoadItem()), "initial", LoadConfig(), Owner(), sink, Scope(),
    )

    @Test
    fun loadReportsTheValueOnceAsDone() {
        runBlocking { holder.load() }
        assertEquals(listOf(LoadResult("initial", false)), sink.results)
    }
}
