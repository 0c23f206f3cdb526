/*
 * Callback that receives a status code, an integer progress value and a float speed.
 */
package de.galdeto.boxtogo.fax;

public interface FaxProgressListener {
    void onChange(int status, int progress, float speed);
}
