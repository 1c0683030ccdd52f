// Stand-in for the index service's failure (com.lanvebex.federated_search.exceptions.FederatedSearchException).
package com.lanvebex.federated_search.exceptions;

public class FederatedSearchException extends Exception {
    public FederatedSearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
