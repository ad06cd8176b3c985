/*
 * What a write-back to loan bills is asked to do: which loan bills, and which of their records.
 */
package kd.tmc.cfm.common.bean;

import java.util.List;

import kd.tmc.cfm.common.enums.LoanWBTypeEnum;

public class LoanWriteParam {

    private final List<Long> loanIds;
    private final LoanWBTypeEnum type;

    private LoanWriteParam(List<Long> loanIds, LoanWBTypeEnum type) {
        this.loanIds = loanIds;
        this.type = type;
    }

    public static LoanWriteParam build(List<Long> loanIds, LoanWBTypeEnum type) {
        return new LoanWriteParam(loanIds, type);
    }

    public List<Long> getLoanIds() {
        return loanIds;
    }

    public LoanWBTypeEnum getType() {
        return type;
    }
}
