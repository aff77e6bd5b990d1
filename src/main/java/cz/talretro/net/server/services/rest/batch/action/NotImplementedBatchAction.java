/*
 * Placeholder batch action for action and entity combinations that have no handler. It keeps the
 * requested action, entity and id so they can be reported. perform does nothing, and getResult
 * answers SKIPPED with "Not implemented yet." whatever state the object is in.
 */
package cz.talretro.net.server.services.rest.batch.action;

import cz.talretro.net.server.services.rest.batch.BatchActionException;
import cz.talretro.net.server.services.rest.batch.XmlBatchProcessor;

/**
 * Batch action which is not implemented yet.
 */
public class NotImplementedBatchAction extends AbstractBatchEntityAction {
    private XmlBatchProcessor.ActionType action;
    private XmlBatchProcessor.EntityType entity;

    public NotImplementedBatchAction() {
    }

    public NotImplementedBatchAction(XmlBatchProcessor.ActionType action, XmlBatchProcessor.EntityType entity, String id) {
        // Only the id is passed up; every service argument is null, which perform never touches.
        super(id, null, null, null, null, null);

        this.action = action;
        this.entity = entity;
    }

    @Override
    protected XmlBatchProcessor.EntityType getEntityType() {
        return entity;
    }

    @Override
    protected XmlBatchProcessor.ActionType getActionType() {
        return action;
    }

    @Override
    public void perform() throws BatchActionException {
        //do nothing
    }

    @Override
    public ActionResultInfo getResult() {
        // A new result object is built on every call, ignoring anything stored by setResult.
        return new ActionResultInfo(ActionResult.SKIPPED, "Not implemented yet.");
    }
}
