/*
 * Immutable record of one asynchronous event passed to handlers: which evidence changed, the
 * record id, why, and optional extra parameters. One constructor carries a record id without
 * parameters; the other carries parameters and fixes the id at 0.
 */
package cz.talretro.net.server.events;

import cz.talretro.api.AsyncEventParameters;
import cz.talretro.api.EvidenceType;

import org.apache.commons.lang3.builder.ToStringBuilder;

public final class AsyncEvent {

    public final EvidenceType evidence;

    public final long id;

    public final EventReason reason;

    public final AsyncEventParameters parameters;

    public AsyncEvent(final EvidenceType evidence, final long id,
            final EventReason reason) {
        this.evidence = evidence;
        this.id = id;
        this.reason = reason;
        this.parameters = null;
    }

    /**
     * Events built with parameters have no record id, so their id is 0, and toString does not show
     * the parameters.
     */
    public AsyncEvent(final EvidenceType evidence,
            final EventReason reason, final AsyncEventParameters parameters) {
        this.evidence = evidence;
        this.id = 0;
        this.reason = reason;
        this.parameters = parameters;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("evidence", this.evidence)
                .append("id", this.id).append("reason", this.reason).toString();
    }
}
