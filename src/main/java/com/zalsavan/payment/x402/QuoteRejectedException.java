package com.zalsavan.payment.x402;

/** Thrown when an x402 resource cannot be quoted. */
public class QuoteRejectedException extends RuntimeException {

    public QuoteRejectedException(String message) {
        super(message);
    }

    public QuoteRejectedException(String message, Throwable cause) {
        super(message, cause);
    }
}
