/*
 * Stand-in for the treasury framework's operation-service base (kd.tmc.fbp, neither here nor
 * served). The host runs an operation's service in three steps: process, beforeCommit (both before
 * the bills are saved) and afterProcess (after), each empty unless the service overrides it, with
 * the operation's variables and its result.
 */
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;

public abstract class AbstractTmcBizOppService {

    protected Map<String, Object> operationVariable = new HashMap<>();
    private OperationResult operationResult = new OperationResult();

    /** The fields every bill is loaded with; services add their own to this new list. */
    public List<String> getSelector() {
        return new ArrayList<>(Arrays.asList("id", "billno", "billstatus"));
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
    }

    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
    }

    public Map<String, Object> getOperationVariable() {
        return operationVariable;
    }

    public void setOperationVariable(Map<String, Object> operationVariable) {
        this.operationVariable = operationVariable;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }
}
