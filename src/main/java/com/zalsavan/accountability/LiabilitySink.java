package com.zalsavan.accountability;

import java.util.stream.Stream;

/**
 * Where liability records are kept. Supplied by the caller, like the
 * wallet: a database, a log, an audit service.
 */
public interface LiabilitySink {

    /** Appends one record. */
    void record(AgentLiabilityRecord record);

    /**
     * @return the records that match the query; the caller closes the stream
     */
    Stream<AgentLiabilityRecord> query(AuditQuery query);
}
