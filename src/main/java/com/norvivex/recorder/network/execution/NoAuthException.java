package com.norvivex.recorder.network.execution;

import java.io.IOException;

/**
 * The server answered 401: the key or the gate token was not accepted.
 */
public class NoAuthException extends IOException {
    public NoAuthException() {
        super("No auth: the server answered 401.");
    }
}
