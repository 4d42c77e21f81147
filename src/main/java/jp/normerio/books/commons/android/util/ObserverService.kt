/*
 * A small publish/subscribe hub built on java.util.Observable, where each Notification key maps to
 * one Subject in a shared static map. addObserver creates the Subject the first time a key is
 * used. postNotification updates the Subject's value and notifies its observers, and does nothing
 * for a key that no observer was ever added to.
 */
package jp.normerio.books.commons.android.util

import java.util.HashMap
import java.util.Observable
import java.util.Observer

class ObserverService {
    enum class Notification {
        NEWS_COUNT
    }

    class Subject(private var watchedValue: Any?) : Observable() {
        fun setValue(value: Any?) {
            // setChanged runs only when the value differs, and notifyObservers reaches observers
            // only after setChanged, so posting the same value twice in a row notifies them once.
            if (watchedValue != value) {
                watchedValue = value
                setChanged()
            }
        }
    }

    companion object {
        internal val observables = HashMap<Notification, Subject>()

        /**
         * NSNotification Centerに登録
         *
         * @param notification
         * @param observer
         */
        fun addObserver(notification: Notification, observer: Observer) {
            var subject: Subject? = observables[notification]
            if (subject == null) {
                subject = Subject(null)
                observables.put(notification, subject)
            }
            subject.addObserver(observer)
        }

        /**
         * NSNotification Center解除
         *
         * @param notification
         * @param observer
         */
        fun removeObserver(notification: Notification, observer: Observer) {
            val subject = observables[notification]
            // Removing an observer from an unknown key is ignored; a Subject left without
            // observers stays in the map.
            subject?.deleteObserver(observer)
        }

        /**
         * NSNotification　送信
         *
         * @param notification
         * @param obj
         */
        fun postNotification(notification: Notification, obj: Any?) {
            val subject = observables[notification]
            if (subject != null) {
                subject.setValue(obj)
                subject.notifyObservers(obj)
            }
        }
    }
}
