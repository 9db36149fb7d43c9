/*
 * Keeps one user's data in step with Firestore: it writes outgoing commands and settings under the
 * user's uid and turns the "commOut" and "settings" documents into LiveData values. init must run
 * first. It records the server time, loads the server settings, then suspends until each snapshot
 * listener has delivered its first result. sendCommand and stopListening do nothing until init has
 * finished. stopListening removes both listeners and clears the flag, so init can run again.
 * Commands sent with cache=true are kept in memory and can be read back as JSON.
 */
package com.calreza.homesig.online

import androidx.lifecycle.MutableLiveData
import com.calreza.homesig.firebase.Functions
import com.calreza.homesig.util.Command
import com.calreza.homesig.util.LiveSession
import com.calreza.homesig.util.ServerSettings
import com.calreza.homesig.util.Settings
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.util.Date
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import timber.log.Timber

class FirestoreHandler() {

    private var db=  FirebaseFirestore.getInstance()

    val command = MutableLiveData<Command>()
    val settings = MutableLiveData<Settings>()

    /**
     * Set only at the very end of init, after both listeners are attached.
     */
    private var isInited = false

    private var settingsRegistration: ListenerRegistration? = null

    private var commRegistration: ListenerRegistration? = null

    /**
     * Server time taken during init. Incoming commands whose updatedAt is not after it are
     * ignored, so a command already sitting in commOut is not emitted again.
     */
    internal var timestamp : Date? = null

    lateinit var uid:String

    var serverSettings : ServerSettings = ServerSettings()
        private set

    private val commandsCache = ArrayList<Command>()

    /**
     * "kk" is the 1–24 hour field. This format applies only to the dates written by
     * getCacheAsString.
     */
    private val gson: Gson = GsonBuilder().setDateFormat("kk:mm:ss dd-MM-yy").create()

    private val jsonType = object : TypeToken<List<Command>>() {}.type

    private val functions = Functions()
    suspend fun init(uid:String){
        if(isInited)
            return
        this.uid = uid
        // Observers get a default value before the settings listener delivers the stored one.
        settings.value = Settings()

        timestamp = functions.getServerTime()

        Timber.d(" serverTimestamp $timestamp")
        getServerSettings()

        // Each listen call suspends until its first snapshot arrives, so init returns only once
        // both LiveData values have been fed.
        listenToComm()
        listenToSettings()
        isInited=true
    }

    fun sendCommand(command:Command, cache:Boolean = false){
        if(!isInited) {
            Timber.w ("Not inited")
            return
        }

             // set without merge replaces the whole document, so commIn holds only the latest
             // command.
             db.collection("commIn").document(uid).set(command)

        command.updatedAt= Date()

        if(cache)
             commandsCache.add(command)

        Timber.d(command.toString())

    }

    fun saveSettings(settings:Settings){

        db.collection("settings").document(uid).set(settings)
    }

    fun newSession(){
        db.collection("liveSession").document(uid).set(LiveSession())
    }

    /**
     * Resumes with null when the read fails, and also when toObject finds no document.
     */
    suspend fun getLiveSession(): LiveSession? = suspendCoroutine{ cont ->
        db.collection("liveSession").document(uid)
            .get()
            .addOnSuccessListener {
                    cont.resume(it.toObject(LiveSession::class.java))
            }
            .addOnFailureListener {
                Timber.w( it)
                cont.resume(null)
            }

    }


    internal suspend fun getServerSettings(){

        // Suspends until the single read of document "1" succeeds or fails.
        suspendCoroutine<Unit> { cont ->
            db.collection("serverSettings").document("1")
                .get()
                .addOnSuccessListener {
                    serverSettings = it.toObject(ServerSettings::class.java)!!
                    cont.resume(Unit)
                }
                .addOnFailureListener {
                    // The default server settings stay in use.
                    Timber.w( it)
                    cont.resume(Unit)
                }

        }
    }
    internal suspend fun listenToSettings(){

        suspendCoroutine<Unit> { cont ->
            var resumed = false
            settingsRegistration = db.collection("settings").document(uid)
                .addSnapshotListener(EventListener<DocumentSnapshot> { snapshot, error ->
                    if (snapshot != null && snapshot.exists()) {
                        settings.value = snapshot.toObject(Settings::class.java)!!

                        if(!resumed){
                            resumed=true
                            cont.resume(Unit)
                        }
                    } else if (error != null) {
                        // A failed read leaves the stored settings as they are.
                        Timber.w(error)
                        if(!resumed){
                            resumed=true
                            cont.resume(Unit)
                        }
                    } else {
                        Timber.d("Current data: null")
                        // Writing defaults for a missing document makes the listener fire again
                        // with an existing snapshot, and that second call resumes init.
                        saveSettings(Settings())
                    }
                })
        }

    }

    internal suspend fun listenToComm(){

        suspendCoroutine<Unit> { cont ->
            var resumed = false
            commRegistration = db.collection("commOut").document(uid)
                .addSnapshotListener(EventListener<DocumentSnapshot> { snapshot, _ ->
            if (snapshot != null && snapshot.exists()) {
                val com = snapshot.toObject(Command::class.java)
                // With timestamp 12:00:00, a command at 11:59:58 is skipped and one at 12:00:05 is
                // posted. An equal time is also skipped.
                if (com?.updatedAt?.after(timestamp)!!) {
                    Timber.d(com.toString())
                    command.value = com
                }
                } else {
                    Timber.d("Current data: null")
                }

                // Unlike listenToSettings, this listener resumes on its first callback even when
                // the document is missing or the read failed.
                if(!resumed){
                    resumed=true
                    cont.resume(Unit)
                }
            })
        }

    }

    fun stopListening(){
        if(!isInited) {
            Timber.w("Not inited")
            return
        }

        // The LiveData fields keep their last values after the listeners are removed.
        commRegistration?.remove()
        settingsRegistration?.remove()
        isInited = false
    }

    fun getCacheAsString() : String{
        return gson.toJson(commandsCache, jsonType)
    }
}
