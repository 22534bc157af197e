// Stand-in for the host platform's exception of a data object read against its entity design.
package kd.bos.dataentity.exception;

import kd.bos.exception.KDException;

public class ORMDesignException extends KDException {

    private static final long serialVersionUID = 1L;

    public ORMDesignException(String message) {
        super(message);
    }
}
