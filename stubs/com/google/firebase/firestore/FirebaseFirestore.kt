// Stand-in for Firebase Firestore: an in-process document store that the whole process shares.
// Documents are kept as JSON (dates as epoch milliseconds) and read back with Gson; snapshot
// listeners get the current state on registration and every change after it, on the main thread.
// Reads of a path in unreadable are refused, as security rules denying them would: get fails, and
// a listener gets the error instead of a snapshot and then hears nothing more.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import java.util.Date

class FirebaseFirestore private constructor() {
    internal val documents = HashMap<String, JsonElement>()
    internal val listeners = HashMap<String, MutableList<EventListener<DocumentSnapshot>>>()
    internal val mainHandler = Handler(Looper.getMainLooper())
    /** Only a test adds to it. */
    val unreadable = HashSet<String>()
    /**
     * Objects are mapped by Gson field names, not by Firestore's getter and annotation rules, and
     * dates are stored as milliseconds rather than Timestamps.
     */
    internal val gson = GsonBuilder()
        .registerTypeAdapter(Date::class.java, JsonSerializer<Date> { date, _, _ -> JsonPrimitive(date.time) })
        .registerTypeAdapter(Date::class.java, JsonDeserializer { json, _, _ -> Date(json.asLong) })
        .create()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}

class CollectionReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    fun document(documentPath: String) = DocumentReference(db, "$path/$documentPath")
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    fun set(data: Any): Task<Void> {
        db.documents[path] = db.gson.toJsonTree(data)
        db.listeners[path]?.toList()?.forEach { deliver(it) }
        // The task is already complete while listeners hear the change only when the main looper
        // runs; Firestore's set task completes once the server acknowledges the write.
        return Tasks.forResult(null)
    }

    fun get(): Task<DocumentSnapshot> =
        if (path in db.unreadable) Tasks.forException(denied())
        else Tasks.forResult(DocumentSnapshot(db, db.documents[path]))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        db.listeners.getOrPut(path) { ArrayList() }.add(listener)
        deliver(listener)
        return ListenerRegistration { db.listeners[path]?.remove(listener) }
    }

    private fun deliver(listener: EventListener<DocumentSnapshot>) {
        val error = if (path in db.unreadable) denied() else null
        val snapshot = DocumentSnapshot(db, db.documents[path]).takeIf { error == null }
        db.mainHandler.post {
            if (db.listeners[path]?.contains(listener) == true) {
                if (error != null) db.listeners[path]?.remove(listener)
                listener.onEvent(snapshot, error)
            }
        }
    }

    private fun denied() = FirebaseFirestoreException("PERMISSION_DENIED: $path")
}

class DocumentSnapshot internal constructor(private val db: FirebaseFirestore, private val data: JsonElement?) {
    fun exists() = data != null

    fun <T> toObject(valueType: Class<T>): T? = data?.let { db.gson.fromJson(it, valueType) }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String) : Exception(message)
