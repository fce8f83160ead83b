/*
 * Abstract client holding an identifier fixed at construction, with closing left to subclasses.
 */
package org.prineza.websocketServer;

public abstract class Client {
    private final String mId;

    public Client(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public abstract void close();
}
