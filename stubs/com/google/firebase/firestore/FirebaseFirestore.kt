/*
 * Stand-in for Cloud Firestore, which no package registry serves: an in-memory document store
 * with only the members this app calls. Documents live in a map by path; set merges fields,
 * transactions apply all their writes or none, and snapshot listeners fire on every change.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseFirestore private constructor() {
    /** Every document by its path, e.g. "devices/abc" or "devices/abc/events/xyz". */
    internal val docs = HashMap<String, Map<String, Any?>>()
    private val listeners = HashMap<String, MutableList<EventListener<DocumentSnapshot>>>()

    fun collection(path: String) = CollectionReference(this, path)

    /** Runs [update] once; its writes are applied together only when it returns without throwing. */
    fun <T> runTransaction(update: (Transaction) -> T): Task<T> {
        val tx = Transaction(this)
        val result = synchronized(this) {
            try {
                update(tx)
            } catch (e: Exception) {
                return Tasks.forException(e)
            }.also { docs.putAll(tx.writes) }
        }
        tx.writes.keys.forEach(::notify)
        return Tasks.forResult(result)
    }

    internal fun snapshot(path: String) = synchronized(this) { DocumentSnapshot(docs[path]) }

    internal fun merge(path: String, data: Map<String, Any?>) {
        synchronized(this) { docs[path] = (docs[path] ?: emptyMap()) + data }
        notify(path)
    }

    internal fun listen(path: String, listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        synchronized(this) { listeners.getOrPut(path) { mutableListOf() } += listener }
        listener.onEvent(snapshot(path), null)
        return ListenerRegistration { synchronized(this) { listeners[path]?.remove(listener) } }
    }

    private fun notify(path: String) {
        val current = synchronized(this) { listeners[path]?.toList() } ?: return
        current.forEach { it.onEvent(snapshot(path), null) }
    }

    companion object {
        private val shared by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared
    }
}

class CollectionReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    fun document(id: String) = DocumentReference(db, "$path/$id")

    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val ref = document(UUID.randomUUID().toString())
        ref.set(data, SetOptions.merge())
        return Tasks.forResult(ref)
    }
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, internal val path: String) {
    fun collection(name: String) = CollectionReference(db, "$path/$name")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(db.snapshot(path))

    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> {
        db.merge(path, data)
        return Tasks.forResult(null)
    }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>) = db.listen(path, listener)
}

class DocumentSnapshot internal constructor(private val data: Map<String, Any?>?) {
    fun exists() = data != null
    fun get(field: String) = data?.get(field)
    fun getString(field: String) = get(field) as? String
    fun getLong(field: String) = (get(field) as? Number)?.toLong()
    fun getBoolean(field: String) = get(field) as? Boolean
}

/** Reads see the store as it was when the transaction began; writes wait for the commit. */
class Transaction internal constructor(private val db: FirebaseFirestore) {
    internal val writes = LinkedHashMap<String, Map<String, Any?>>()

    private fun current(ref: DocumentReference) = writes[ref.path] ?: db.docs[ref.path]

    fun get(ref: DocumentReference) = db.snapshot(ref.path)

    fun update(ref: DocumentReference, field: String, value: Any?) = apply {
        val doc = current(ref) ?: throw FirebaseFirestoreException("No document to update: ${ref.path}")
        writes[ref.path] = doc + (field to value)
    }

    fun set(ref: DocumentReference, data: Map<String, Any?>, options: SetOptions) = apply {
        writes[ref.path] = (current(ref) ?: emptyMap()) + data
    }
}

/** Only merging writes are used here: set() keeps the fields it is not given. */
class SetOptions private constructor() {
    companion object {
        @JvmStatic
        fun merge() = SetOptions()
    }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String) : Exception(message)
