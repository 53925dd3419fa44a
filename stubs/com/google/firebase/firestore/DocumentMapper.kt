// Part of the stand-in for Firebase Cloud Firestore, written for this project: turns objects into
// the plain values the in-memory store holds and back, by Java reflection over declared fields,
// and compares stored values the way queries need.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.Date
import kotlin.reflect.KClass

internal object DocumentMapper {

    /** Stored form: String, Boolean, Long, Double, Timestamp, List, Map<String, *>, null (or a FieldValue marker). */
    fun toStored(value: Any?): Any? = when (value) {
        null, is String, is Boolean, is Timestamp, is FieldValue -> value
        is Int, is Long, is Short, is Byte -> value.toLong()
        is Float, is Double -> value.toDouble()
        is Enum<*> -> value.name
        is Date -> Timestamp(value)
        is Map<*, *> -> value.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, v) -> k.toString() to toStored(v) }
        is Collection<*> -> value.map { toStored(it) }
        is Array<*> -> value.map { toStored(it) }
        else -> fieldsOf(value.javaClass).associateTo(LinkedHashMap<String, Any?>()) { it.name to toStored(it.get(value)) }
    }

    fun <T> toObject(data: Map<String, Any?>, type: Class<T>): T {
        val instance = try {
            type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        } catch (e: NoSuchMethodException) {
            throw RuntimeException("Could not deserialize object. Class ${type.name} does not define a no-argument constructor.", e)
        }
        for (field in fieldsOf(type)) {
            if (!data.containsKey(field.name)) continue
            val value = convert(data[field.name], field.genericType, "${type.simpleName}.${field.name}")
            if (value == null && field.type.isPrimitive) continue
            field.set(instance, value)
        }
        return instance
    }

    /** Equality for query filters: numbers compare by value, so 1 == 1L == 1.0. */
    fun same(a: Any?, b: Any?): Boolean = when {
        a is Long && b is Long -> a == b
        a is Number && b is Number -> a.toDouble() == b.toDouble()
        a is List<*> && b is List<*> -> a.size == b.size && a.indices.all { same(a[it], b[it]) }
        a is Map<*, *> && b is Map<*, *> -> a.keys == b.keys && a.keys.all { same(a[it], b[it]) }
        else -> a == b
    }

    /** Order for orderBy, by Firestore's type order first: null, booleans, numbers, timestamps, strings, lists, maps. */
    fun compare(a: Any?, b: Any?): Int {
        val byType = rank(a).compareTo(rank(b))
        if (byType != 0) return byType
        return when {
            a is Boolean && b is Boolean -> a.compareTo(b)
            a is Long && b is Long -> a.compareTo(b)
            // NaN sorts above every other number here, because Double.compareTo puts it last,
            // while Firestore orders NaN before all other numbers.
            a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
            a is Timestamp && b is Timestamp -> a.compareTo(b)
            a is String && b is String -> a.compareTo(b)
            a is List<*> && b is List<*> ->
                a.zip(b).asSequence().map { (x, y) -> compare(x, y) }.firstOrNull { it != 0 } ?: a.size.compareTo(b.size)
            else -> 0
        }
    }

    private fun rank(v: Any?): Int = when (v) {
        null -> 0
        is Boolean -> 1
        is Number -> 2
        is Timestamp -> 3
        is String -> 4
        is List<*> -> 5
        else -> 6
    }

    private fun fieldsOf(type: Class<*>): List<Field> =
        generateSequence(type) { it.superclass }.takeWhile { it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
            .onEach { it.isAccessible = true }
            .toList()

    private fun convert(value: Any?, type: Type, where: String): Any? {
        if (value == null) return null
        val raw = rawClass(type)
        val converted: Any? = when {
            raw == Any::class.java -> value
            raw == String::class.java -> value as? String
            raw.isA(Boolean::class) -> value as? Boolean
            raw.isA(Int::class) -> (value as? Number)?.toInt()
            raw.isA(Long::class) -> (value as? Number)?.toLong()
            raw.isA(Double::class) -> (value as? Number)?.toDouble()
            raw.isA(Float::class) -> (value as? Number)?.toFloat()
            raw.isA(Short::class) -> (value as? Number)?.toShort()
            raw.isEnum -> raw.enumConstants.firstOrNull { (it as Enum<*>).name == value }
            raw == Timestamp::class.java -> value as? Timestamp
            raw == Date::class.java -> (value as? Timestamp)?.toDate()
            raw.isAssignableFrom(ArrayList::class.java) ->
                (value as? List<*>)?.map { convert(it, typeArgument(type, 0), where) }
            raw.isAssignableFrom(LinkedHashMap::class.java) ->
                (value as? Map<*, *>)?.entries?.associate { (k, v) -> k to convert(v, typeArgument(type, 1), where) }
            else -> {
                @Suppress("UNCHECKED_CAST")
                (value as? Map<String, Any?>)?.let { toObject(it, raw) }
            }
        }
        return converted
            ?: throw RuntimeException("Could not deserialize $where: a ${value.javaClass.simpleName} cannot become ${raw.simpleName}")
    }

    private fun Class<*>.isA(k: KClass<*>) = this == k.javaPrimitiveType || this == k.javaObjectType

    private fun rawClass(type: Type): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> rawClass(type.rawType)
        is WildcardType -> rawClass(type.upperBounds[0])
        else -> Any::class.java
    }

    private fun typeArgument(type: Type, index: Int): Type =
        (type as? ParameterizedType)?.actualTypeArguments?.getOrNull(index) ?: Any::class.java
}
