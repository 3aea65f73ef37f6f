package name.selvaza.building.gradle_plugins.utils

import groovy.lang.Closure
import java.lang.reflect.Field
import org.objectweb.asm.Opcodes

/**
 * The highest ASM API level that the ASM on the classpath knows.
 */
val ASM_API: Int = Opcodes::class.java.fields
    .filter { it.name.matches(Regex("ASM\\d+")) }
    .map { it.getInt(null) }
    .max()!!

enum class IdeaConfigType {
    IPR,
    IWS
}

fun getEnvOrNull(name: String): String? = System.getenv(name)

/**
 * Calls a clone of the closure, so the closure itself is left as it is.
 */
fun Closure<*>.delegateCall(delegate: Any?, arg: Any?): Any? = (clone() as Closure<*>).let {
    it.delegate = delegate
    // With delegate first, names in the closure resolve on the delegate before its owner.
    it.resolveStrategy = Closure.DELEGATE_FIRST
    it.call(arg)
}

/**
 * Superclasses are searched too, since declaredFields holds only a class's own fields; the nearest
 * field with that name wins.
 */
private fun Any.findField(name: String): Field {
    var type: Class<*>? = javaClass
    while (type != null) {
        // Made accessible so that private fields can be read and written.
        type.declaredFields.find { it.name == name }?.let { return it.apply { isAccessible = true } }
        type = type.superclass
    }
    throw NoSuchFieldException("${javaClass.name}.$name")
}

fun Any.getField(name: String): Any? = findField(name).get(this)

fun Any.setField(name: String, value: Any?) = findField(name).set(this, value)
