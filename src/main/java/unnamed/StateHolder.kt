package unnamed

import kotlinx.coroutines.flow.MutableStateFlow

class StateHolder(
    private val items: List<LoadItem>,
    initialCurrent: Any?,
    private val config: LoadConfig,
    owner: Owner,
    private val sink: EventSink,
    scope: Scope,
) : ValueSource {
    private val state = MutableStateFlow(initialCurrent)
    private var loading = true
    override val value: Any?
        get() = state.value

    suspend fun load() {
        // finally clears loading and emits even when loading fails or the coroutine is cancelled.
        // Either way the result reports loading as false.
        try {
            for (index in items.indices) {
                items[index]
            }
        } finally {
            loading = false
            sink.emit(
                LoadResult(
                    value = state.value,
                    loading = loading,
                )
            )
        }
    }
}
