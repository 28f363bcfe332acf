/*
 * Reads the app's private SharedPreferences, where Prefs.read gives a flag stored under a Keys
 * name and defaults to false, and where the app list is a JSON array of objects with package,
 * label and enabled fields. appsFlow is a cold flow, so the store is parsed anew on each
 * collection, and ShortcutSource.collect takes its first list. ToggleStore is a separate in-memory
 * flag that is not kept in the preferences.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import org.json.JSONArray

/** One app of the settings' list. */
data class AppEntry(val packageName: String, val label: String, val enabled: Boolean)

/** The app's settings: the three flags and the app list, a JSON array kept under [APPS]. */
class ShortcutSettings(context: Context) {
    val dataStore: SharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun appsFlow(): Flow<List<AppEntry>> = flow {
        // A missing key reads as "[]" and gives an empty list; an object lacking a field makes the
        // collection throw JSONException.
        val apps = JSONArray(dataStore.getString(APPS, "[]"))
        emit(
            List(apps.length()) { index ->
                val app = apps.getJSONObject(index)
                AppEntry(app.getString("package"), app.getString("label"), app.getBoolean("enabled"))
            }
        )
    }

    companion object {
        const val NAME = "settings"
        const val APPS = "apps"
    }
}

/** The keys of the flags that offer the off, auto and toggle shortcuts. */
object Keys {
    const val OFF = "pinned"
    const val AUTO = "auto"
    const val TOGGLE = "toggle"
}

object Prefs {
    fun read(store: SharedPreferences, key: String): Boolean = store.getBoolean(key, false)
}

object ShortcutSource {
    suspend fun <T> collect(flow: Flow<T>): T = flow.first()
}

/** Whether dynamic shortcuts are published. */
class ToggleStore {
    val enabled = MutableStateFlow(true)
}
