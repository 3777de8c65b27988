package ru.brivavia.utils.rx

/**
 * Marks a Scheduler that delivers on the main thread, so presenters can tell it apart from the io
 * and computation schedulers they are also given. It only documents; nothing reads it at runtime.
 */
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.BINARY)
@MustBeDocumented
annotation class UiThread
