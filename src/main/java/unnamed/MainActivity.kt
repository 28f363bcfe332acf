/*
 * Builds a PrivateDnsShortcutManager from the stored settings, a fresh toggle store and the
 * shortcut builders, then starts its refreshShortcuts on a coroutine and finishes the activity at
 * once.
 */
package unnamed

import android.app.Activity
import android.os.Bundle
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** The launcher's entry: brings the shortcuts in line with the settings, then closes. */
class MainActivity : Activity() {
    /**
     * Public and lateinit, so reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var shortcutManager: PrivateDnsShortcutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each start gets a new ToggleStore, whose flag begins true.
        shortcutManager = PrivateDnsShortcutManager(
            context = applicationContext,
            settings = ShortcutSettings(applicationContext),
            toggleState = ToggleStore(),
            shortcutIds = ShortcutIds,
            shortcutProvider = ShortcutProvider(applicationContext),
        )
        // MainScope outlives the activity, which finishes at once.
        MainScope().launch { shortcutManager.refreshShortcuts() }
        finish()
    }
}
