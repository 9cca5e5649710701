/*
 * A marker with no members, which HeaderPresenter and AlertDialogContract extend.
 */
package app.mvp

interface BasePresenter
