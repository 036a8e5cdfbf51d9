// Stand-in for the hybrid-app runtime that hosts the plugin (served by no registry): only the members
// the plugin calls. UTSJSONObject.toString() gives JSON; the fields of an object-literal subclass count
// as keys.
package io.dcloud.uts

import android.app.ActivityThread
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

open class UTSJSONObject() {
    private val values = LinkedHashMap<String, Any?>()

    constructor(map: kotlin.collections.Map<String, Any?>) : this() {
        values.putAll(map)
    }

    fun set(key: String, value: Any?) {
        values[key] = value
    }

    override fun toString(): String = toJSON().toString()

    private fun toJSON(): JSONObject {
        val json = JSONObject()
        var type: Class<*> = javaClass
        while (type != UTSJSONObject::class.java) {
            for (field in type.declaredFields.filter { !it.isSynthetic && !it.name.contains('$') }) {
                field.isAccessible = true
                json.put(field.name, toJSONValue(field.get(this)))
            }
            type = type.superclass
        }
        values.forEach { (key, value) -> json.put(key, toJSONValue(value)) }
        return json
    }

    private fun toJSONValue(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is UTSJSONObject -> value.toJSON()
        is Collection<*> -> JSONArray(value.map(::toJSONValue))
        else -> value
    }
}

open class UTSArray<T> : ArrayList<T>() {
    fun push(item: T) {
        add(item)
    }
}

fun <T> utsArrayOf(vararg items: T): UTSArray<T> = UTSArray<T>().apply { addAll(items) }

/** A map built from an array of [key, value] arrays. */
open class Map<K, V>(entries: UTSArray<UTSArray<Any?>>) : LinkedHashMap<K, V>() {
    init {
        @Suppress("UNCHECKED_CAST")
        entries.forEach { put(it[0] as K, it[1] as V) }
    }
}

object UTSAndroid {
    fun getAppContext(): Context? = ActivityThread.currentApplication()
}

/** A page script's function, handed to the plugin by the host. */
abstract class UTSCallback {
    abstract fun invoke(vararg args: Any?)
}

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))
}
