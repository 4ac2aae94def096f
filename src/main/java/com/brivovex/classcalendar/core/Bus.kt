/*
 * Keeps one listener per owner; emit calls a copy of them outside the lock, in the order owners
 * were first added.
 */
package com.brivovex.classcalendar.core

/** 事件总线：data / user / class / xp / collect；在发出者的线程上同步通知 */
object Bus {
    private val subs = LinkedHashMap<Any, (String) -> Unit>()

    fun on(owner: Any, f: (String) -> Unit) { synchronized(subs) { subs[owner] = f } }
    fun off(owner: Any) { synchronized(subs) { subs.remove(owner) } }
    fun emit(what: String) { synchronized(subs) { subs.values.toList() }.forEach { it(what) } }
}
