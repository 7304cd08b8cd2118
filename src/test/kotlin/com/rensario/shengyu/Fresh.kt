package com.rensario.shengyu

import com.rensario.shengyu.data.MusicRepository
import com.rensario.shengyu.data.SimpleStore

/**
 * Robolectric gives each test a new application but keeps static state, so the app's process-wide
 * singletons (the repository, the store and its DataStore) are dropped before each test, as a new
 * process would start without them.
 */
fun freshProcess() {
    fun clear(owner: Class<*>, field: String, target: Any? = null) =
        owner.getDeclaredField(field).apply { isAccessible = true }.set(target, null)
    clear(MusicRepository::class.java, "INSTANCE")
    clear(SimpleStore::class.java, "INSTANCE")
    val delegate = SimpleStore::class.java.getDeclaredField("simpleDataStore\$delegate")
        .apply { isAccessible = true }.get(null)
    clear(delegate.javaClass, "INSTANCE", delegate)
}
