package com.zalsavan.payment;

import com.zalsavan.identity.AgentPrincipal;

/**
 * Prices a {@link Service} for a payer and payee, then settles the
 * resulting {@link Quote}.
 */
public interface PaymentBroker {

    /**
     * Prices the service.
     *
     * @return a quote that {@link #settle(Quote)} can pay until it expires
     */
    Quote quote(AgentPrincipal payer, AgentPrincipal payee, Service service);

    /**
     * Pays a quote.
     *
     * @return the outcome of the attempt
     */
    Settlement settle(Quote quote);
}
