/*
 * Shared helpers for the rest of the app: logging extensions tagged with the receiver's class,
 * locale-independent number formatting, guards that run a block only when permissions or the API
 * level allow, a value-replacement rule, and wrappers that turn exceptions into logged nulls. The
 * reflection helpers find a declared member by name and optionally by type, make it accessible for
 * a moment, read or invoke it through tryOrNull, then restore the old accessibility flag. The
 * regex helpers pull "name = value" pairs out of a text dump and convert each captured word with
 * parseValue, which picks a parser from the reified type.
 */
package ch.dorlavo.speedtest.speedtest_mobile

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.content.ContextCompat

import ch.dorlavo.speedtest.connection.ConnectionHelper

import java.lang.reflect.Method
import java.util.Locale

/**
 * The tag is the receiver's runtime class name, so calls from a subclass or an inner or anonymous
 * class log under that concrete name; the Int from Log is passed through.
 */
fun Any.logV(msg: String, e: Throwable? = null): Int {
    val tag = this::class.java.name
    return Log.v(tag, msg, e)
}

fun Any.logD(msg: String, e: Throwable? = null): Int {
    val tag = this::class.java.name
    return Log.d(tag, msg, e)
}

fun Any.logI(msg: String, e: Throwable? = null): Int {
    val tag = this::class.java.name
    return Log.i(tag, msg, e)
}

fun Any.logW(msg: String, e: Throwable? = null): Int {
    val tag = this::class.java.name
    return Log.w(tag, msg, e)
}

fun Any.logE(msg: String, e: Throwable? = null): Int {
    val tag = this::class.java.name
    return Log.e(tag, msg, e)
}

// The plugins call the helpers in this form, with the receiver first.
@JvmName("logVOf") fun logV(target: Any, msg: String, e: Throwable? = null) = target.logV(msg, e)
@JvmName("logDOf") fun logD(target: Any, msg: String, e: Throwable? = null) = target.logD(msg, e)
@JvmName("logIOf") fun logI(target: Any, msg: String, e: Throwable? = null) = target.logI(msg, e)
@JvmName("logWOf") fun logW(target: Any, msg: String, e: Throwable? = null) = target.logW(msg, e)
@JvmName("logEOf") fun logE(target: Any, msg: String, e: Throwable? = null) = target.logE(msg, e)

/**
 * Locale.ROOT keeps the decimal point a dot whatever the device locale; fmt must suit the number's
 * type, since "%d" given a Double throws.
 */
fun Number.format(fmt: String): String {
    return String.format(Locale.ROOT, fmt, this)
}

/**
 * Int.MAX_VALUE means "not set"; a width of zero or less and a negative precision are also
 * dropped. Example: 3.14159.format(6, 2) builds "%06.2f" and yields "003.14"; Double and Float get
 * "f", other numbers get "d".
 */
fun Number.format(leadingZero: Int = Int.MAX_VALUE, precision: Int = Int.MAX_VALUE): String {
    return format("%" +
            (leadingZero
                ?.takeIf { it != Int.MAX_VALUE }?.takeIf { it > 0 }
                ?.let { "0$it" } ?: "") +
            (precision
                ?.takeIf { it != Int.MAX_VALUE }?.takeIf { it >= 0 }
                ?.let { ".$it" } ?: "") +
            (if (this is Double || this is Float) "f" else "d"))
}

/**
 * The default width 0 is dropped by the positivity check, so 7.format() yields "7", while
 * 7.format(3) yields "007".
 */
fun Int.format(leadingZero: Int = 0): String { return (this as Number).format(leadingZero) }

fun Long.format(leadingZero: Int = 0): String { return (this as Number).format(leadingZero) }

/**
 * With no precision a Double uses plain "%f", which prints six decimals, so 1.5.format() gives
 * "1.500000".
 */
fun Double.format(leadingZero: Int = 0, precision: Int = Int.MAX_VALUE): String { return (this as Number).format(leadingZero, precision) }

/**
 * Runs block only if all permissions are granted, or at least one when anyOf is set; an empty
 * array counts as granted either way. Denial and exceptions both give null, which a block
 * returning null can't be told apart from.
 */
@SuppressLint("MissingPermission")
fun <OUT> withPermissions(context: Context, permissions: Array<String>, anyOf: Boolean = false, block: () -> OUT): OUT? {
    try {
        if (!permissions
            .map {// check permission
                when {
                    // Context.checkSelfPermission exists only from API 23, so older devices go
                    // through ContextCompat.
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.M -> ContextCompat.checkSelfPermission(context, it)
                    else -> context.checkSelfPermission(it)
                }
                .let { it == PackageManager.PERMISSION_GRANTED }
            }
            .let {// assert permission result
                if (anyOf) it.isEmpty() || it.any { it }
                else it.all { it }
            }
        ) return null
        else return block()
    } catch (e: Exception) {
        ConnectionHelper.logE(e.message.toString(), e)
    }
    return null
}

/**
 * Runs block when SDK_INT is at least apiLevel; with onApiLevelBelow below, exactly one of the two
 * runs for the same apiLevel.
 */
fun <OUT> onMinApiLevel(apiLevel: Int, block: () -> OUT): OUT? {
    try {
        if (Build.VERSION.SDK_INT >= apiLevel) return block.invoke()
    } catch (e: Exception) {
        ConnectionHelper.logE(e.message.toString(), e)
    }
    return null
}

fun <OUT> onApiLevelBelow(apiLevel: Int, block: () -> OUT): OUT? {
    try {
        if (Build.VERSION.SDK_INT < apiLevel) return block.invoke()
    } catch (e: Exception) {
        ConnectionHelper.logE(e.message.toString(), e)
    }
    return null
}

/**
 * Returns the block's value if the receiver is null or an Int or Long MAX_VALUE sentinel; with
 * adjustChanged it also takes a different new value unless that value is a MAX_VALUE sentinel.
 * Example: 5.adjustValue(true) { 7 } gives 7, 5.adjustValue { 7 } gives 5, 5.adjustValue(true) {
 * Int.MAX_VALUE } gives 5.
 */
fun <T> T.adjustValue(adjustChanged: Boolean = false, block: () -> T): T
{
    // This is the candidate new value; the block always runs, even when the
    // receiver is kept.
    val newValue = block()
    return if (                         // Adjust the value
        this == null ||                 // if old value was null; adjust with new value only
        this == Int.MAX_VALUE ||        // if adjust with int max value
        this == Long.MAX_VALUE ||       // if adjust with long max value
        (  // adjust if threshold reached
        adjustChanged && (              // adjust if the old value has changed
        this != newValue &&
        !(newValue is Int && Int.MAX_VALUE == newValue) && // do not allow to adjust if new value is int max value
        !(newValue is Long && Long.MAX_VALUE == newValue)  // do not allow to adjust if new value is long max value
        )
                ) // check adjustChanged response
    )
        newValue
    else
        this
}

// Runs the block and logs any exception on the receiver; yields Unit on success
fun <IN> IN.tryBlock(block: (IN) -> Unit): Any? {
    // On failure the result is the Int from logE, not null; a null receiver skips logging and
    // gives null.
    return try {
        block(this)
    } catch (e: Exception) {
        this?.logE(e.message.toString(), e)
    }
}

/**
 * The block runs with the receiver as this; any Exception is logged under the receiver's class and
 * becomes null.
 */
fun <IN, OUT> IN.tryOrNull(block: IN.() -> OUT?): OUT? {
    return try {
        block()
    } catch (e: Exception) {
        this?.logE(e.message.toString(), e)
        null
    }
}

/**
 * default is used both when the block throws and when it returns null.
 */
fun <IN, OUT> IN.tryOrDefault(default: OUT, block: IN.() -> OUT?): OUT {
    return tryOrNull(block) ?: default
}

// ##############################
// Reflection helper function(s)
// ==============================

inline fun <reified T: Any> Any.tryReflectField(name: String, filterType: Boolean = true, debug: Boolean = false): T? {
    // get fieldList
    val clazz = this::class.java
    // Only declaredFields of the runtime class are searched, so inherited fields are never found;
    // with filterType the field type must equal T's class exactly.
    val field = clazz
    .run {
        declaredFields
    }
    .filter { it.name == name }
    .apply {
        if (debug) this@tryReflectField.logD("Found ${this.count()} candidates. filterType=$filterType")
    }
    .run {
        // check for proper types
        if (filterType) {
            filter { it.type == T::class.java }
        } else this
    }
    .apply {
        if (debug) this@tryReflectField.logD("Found ${this.count()} candidates.")
    }
    .run {
        if (this.isEmpty()) {
            if (debug) this@tryReflectField.logD("No matching field found for '$name'.")
            // This is a return from tryReflectField itself, allowed because run is inline.
            return null
        }
        if (this.count() > 1) {
            this@tryReflectField.logW("Multiple candidates found for ${clazz.name}#${name}. Picking the first match!")
        }
        this.first()
    }

    val isAccessible = field.isAccessible
    // make accessible
    field.tryBlock { it.isAccessible = true }

    // In debug mode the field is read twice, once here just for logging.
    if (debug) {
        try {
            val value = field.get(this)
            if (debug) logD("Found $value")
        } catch (e: Exception) {
            if (debug) logD(e.message ?: "Caught en exception", e)
        }
    }
    // The cast to reified T is checked, so a value of another type throws inside tryOrNull and
    // comes back as null, logged under the Field's class.
    val result: T? = field.tryOrNull { get(this@tryReflectField) as T? }
    // restore accessible state
    field.tryBlock { it.isAccessible = isAccessible }
    return result
}

/**
 * Methods are matched only by name and return type, never by parameter types, so among overloads
 * the first match is invoked with the given arguments; a wrong argument count throws and yields
 * null. With debug set, the method runs twice, side effects included.
 */
inline fun <reified T: Any> Any.tryReflectMethod(name: String, vararg parameter: Any?, filterType: Boolean = true, debug: Boolean = false): T?
{
    // get methodList
    val clazz = this::class.java
    val method = clazz
    .run {
        declaredMethods
    }
    .filter { it.name == name }
    .apply {
        if (debug) this@tryReflectMethod.logD("Found ${this.count()} candidates. filterType=$filterType")
    }
    .run {
        // check for proper return types
        if (filterType) {
            filter { it.returnType == T::class.java }
        } else this
    }
    .apply {
        if (debug) this@tryReflectMethod.logD("Found ${this.count()} candidates.")
    }
    .run {
        if (this.isEmpty()) {
            if (debug) this@tryReflectMethod.logD("No matching method found for '$name'.")
            return null
        }
        if (this.count() > 1) {
            this@tryReflectMethod.logW("Multiple candidates found for ${clazz.name}#${name}. Picking the first match!")
        }
        this.first()
    }

    val isAccessible = method.isAccessible
    // make accessible
    method.tryBlock { it.isAccessible = true }

    if (debug) {
        try {
            val value = method.invoke(this, *parameter)
            if (debug) logD("Found $value")
        } catch (e: Exception) {
            if (debug) logD(e.message ?: "Caught en exception", e)
        }
    }
    val result: T? = method.tryOrNull { invoke(this@tryReflectMethod, *parameter) as T? }
    // restore accessible state
    method.tryBlock { it.isAccessible = isAccessible }
    return result
}

/**
 * name goes into the pattern raw, so regex characters in it act as regex; the value must be word
 * characters followed by a boundary character. Example: in "mode=2, roaming = true " the name
 * "roaming" captures "true".
 */
inline fun <reified T: Any?> String.tryServiceStateRegex(name: String, rightBoundary: String = "[ ,]"): T? {

    // find service state by name and type (regex)
    return Regex("$name ?= ?(\\w+)$rightBoundary")
    .run {
        find(this@tryServiceStateRegex)
    }
    ?.destructured
    ?.let { (value) ->
        parseValue<T>(value, name)
    }
}

/**
 * Each match has one group, so the list holds one entry per match, with null where parsing fails:
 * "a=1,a=x," with Int gives [1, null].
 */
inline fun <reified T: Any?> String.tryServiceStateRegexList(name: String, rightBoundary: String = "[ ,]", debug: Boolean = false): List<T?> {

    // find service state by name and type (regex)
    return Regex("$name ?= ?(\\w+)$rightBoundary")
    .run {
        findAll(this@tryServiceStateRegexList).toList()
    }
    .apply {
        map { match ->
            match.destructured.toList().map { parseValue<T>(it, name) }
        }
    }
    .flatMap { match ->
        match.destructured.toList().map { parseValue<T>(it, name) }
    }
    .also {
        if (debug) logD("Find '$name' in serviceData: $it")
    }
}

/**
 * javaClass.declaredMethods lists only members declared on the runtime class itself, not inherited
 * ones.
 */
fun Any.listMethods() {
    javaClass.declaredMethods.forEach {method -> logD("${this::class.java}#${method.name}(?) -> ${method.returnType}") }
}

fun Any.listFields() {
    val clazz = this::class.java
    val fields = clazz.declaredFields
    if (0 == fields.count()) return
    fields
    .forEach {field -> logD("${clazz}#${field.name}")
    }
}

// Collects declared and public methods of the class and all its superclasses
fun getMethods(clazz: Class<*>): Set<Method> {
    val declaredMethods = clazz.declaredMethods
    val publicMethods = clazz.methods
    val methods = hashSetOf<Method>()
    // Recursion climbs the superclass chain until superclass is null; the HashSet drops
    // duplicates, since Method equality compares declaring class, name, parameter types and return
    // type.
    clazz.superclass?.let {
        methods.addAll(getMethods(it))
    }
    methods.addAll(declaredMethods)
    methods.addAll(publicMethods)
    return methods
}

fun Any.logMethods() {
    val clazz = this::class.java

    logD("superclass = ${clazz.superclass}")
    logD("genericSuperclass = ${clazz.genericSuperclass}")
    logD("declaringClass = ${clazz.declaringClass}")
    logD("enclosingClass = ${clazz.enclosingClass}")
    logD("declaredClasses = ${clazz.declaredClasses}")
    logD("classes = ${clazz.classes}")

    getMethods(clazz)
    .forEach {
        logD("${it.declaringClass}#${it.name}(?) -> ${it.returnType}")
    }
}

/**
 * The parser is chosen by comparing T's KClass; numeric text that fails to parse gives null, while
 * Boolean uses toBoolean, so any text other than "true" in any case is false, never null.
 */
inline fun <reified T: Any?> parseValue(value: String, name: String): T? {
    return value.tryOrNull {
                (if      (T::class == Short::class) this.toShortOrNull()
                else if (T::class == Int::class) this.toIntOrNull()
                else if (T::class == Long::class) this.toLongOrNull()
                else if (T::class == Float::class) this.toFloatOrNull()
                else if (T::class == Double::class) this.toDoubleOrNull()
                else if (T::class == Boolean::class) this.toBoolean()
                else if (T::class == String::class) this
                else {
                    // this is the value String, so the warning is tagged java.lang.String.
                    this.logW("Unsupported type for '$name': ${T::class}")
                    null
                })
                as T?
            }
}
