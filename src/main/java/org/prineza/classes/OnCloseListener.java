/*
 * Callback that receives the object that has just closed.
 */
package org.prineza.classes;

public interface OnCloseListener<T> {
    void OnClosed(T closable);
}
