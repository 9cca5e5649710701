/*
 * Its presenter is a read-write property, which implementations may declare lateinit.
 */
package app.mvp

interface MvpView<P> {
    var presenter: P
}
