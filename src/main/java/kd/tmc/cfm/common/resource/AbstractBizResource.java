/*
 * Messages the financing validators and services show, worded for the business a bill comes from.
 * Each subclass gives its business word (such as 借款 or 债券) through getBizName, and every message
 * is loaded with that word on each call.
 */
package kd.tmc.cfm.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * Every getter loads its text by key from the "tmc-cfm-common" resource set on each call and
 * passes getBizName() as the one format argument, so a subclass changes the wording of all of them
 * by returning a different word. Keys AbstractBizResource_0 to _20 follow the getters in order,
 * and each key must stay paired with its default text.
 */
public abstract class AbstractBizResource {

    /** The localized business word put into the messages, such as 借款 or 债券. */
    protected abstract String getBizName();

    /**
     * Confirm-operation message: the bill cannot be confirmed because its confirm status is not
     * waiting for confirmation.
     */
    public String getConfirmStatus() {
        return ResManager.loadKDString("%s单据的确认状态不为待确认，不能确认。", "AbstractBizResource_0", "tmc-cfm-common",
                getBizName());
    }

    public String getConfirmSameSourceError() {
        return ResManager.loadKDString("%s单据的数据来源与本单据相同，不能确认。", "AbstractBizResource_1", "tmc-cfm-common",
                getBizName());
    }

    public String getConfirmStatusError() {
        return ResManager.loadKDString("%s单据的确认状态不为已确认，不能进行此操作。", "AbstractBizResource_2", "tmc-cfm-common",
                getBizName());
    }

    /**
     * Contract unaudit messages: the contract is not in registered status, or it is an
     * initialization contract.
     */
    public String getCbUnauditContractStatus() {
        return ResManager.loadKDString("%s合同的合同状态不为已登记，不能反审核。", "AbstractBizResource_3", "tmc-cfm-common",
                getBizName());
    }

    public String getCbUnauditContractInit() {
        return ResManager.loadKDString("初始化的%s合同不能反审核。", "AbstractBizResource_4", "tmc-cfm-common",
                getBizName());
    }

    public String getCbUnConfirmContractStatus() {
        return ResManager.loadKDString("%s合同的合同状态不为已登记，不能取消确认。", "AbstractBizResource_5", "tmc-cfm-common",
                getBizName());
    }

    /**
     * Rate-adjustment messages: the contract must be audited and in execution before its rate can
     * be adjusted.
     */
    public String getCbStatusError() {
        return ResManager.loadKDString("%s合同的单据状态不为已审核，不能调整利率。", "AbstractBizResource_6", "tmc-cfm-common",
                getBizName());
    }

    public String getCbContractStatusIngError() {
        return ResManager.loadKDString("%s合同的合同状态不为执行中，不能调整利率。", "AbstractBizResource_7", "tmc-cfm-common",
                getBizName());
    }

    public String getUnauditConfirmStatus() {
        return ResManager.loadKDString("%s合同的确认状态不为待确认，不能反审核。", "AbstractBizResource_8", "tmc-cfm-common",
                getBizName());
    }

    /**
     * Cancel-confirm messages: initialization bills, out-of-group bills, and bills whose data
     * source is the same as this bill's cannot be unconfirmed.
     */
    public String getUnConfirmInitData() {
        return ResManager.loadKDString("初始化的%s单据不能取消确认。", "AbstractBizResource_9", "tmc-cfm-common",
                getBizName());
    }

    public String getUnConfirmOutGroupData() {
        return ResManager.loadKDString("集团外的%s单据不能取消确认。", "AbstractBizResource_10", "tmc-cfm-common",
                getBizName());
    }

    public String getUnConfirmSameSourceData() {
        return ResManager.loadKDString("%s单据的数据来源与本单据相同，不能取消确认。", "AbstractBizResource_11", "tmc-cfm-common",
                getBizName());
    }

    public String getUnRateAdjustByStatusOp() {
        return ResManager.loadKDString("%s合同的单据状态不为已审核，不能修改最近一次调整的利率。", "AbstractBizResource_12", "tmc-cfm-common",
                getBizName());
    }

    /**
     * Used when the contract's starting rate is empty or zero, which blocks a rate change.
     */
    public String getZoreRateError() {
        return ResManager.loadKDString("%s合同的起始利率为空或为0，不能修改利率。", "AbstractBizResource_13", "tmc-cfm-common",
                getBizName());
    }

    /**
     * Extension-submit notice asking the user to maintain the repayment plan. With the loan word
     * it reads 借款的还款计划; bond bills that need an interest plan get
     * CfmBondResource.getEbAuditSuccess instead.
     */
    public String getEbSubmitSuccess() {
        return ResManager.loadKDString("提交成功，展期审核后请及时维护对应%s的还款计划。", "AbstractBizResource_14", "tmc-cfm-common",
                getBizName());
    }

    /**
     * Raised when an extension bill created in byInit mode gets no number from the code rule. Bond
     * bills see it with the word 债券.
     */
    public String getInbEndinitNoebill() {
        return ResManager.loadKDString("%s展期单未能按编码规则生成单据编号，请检查编码规则。", "AbstractBizResource_15", "tmc-cfm-common",
                getBizName());
    }

    /**
     * Interest-payment messages: an unconfirmed payment bill already exists, the loan's status
     * does not allow paying interest, or the loan is not confirmed.
     */
    public String getIbSubmitOnlyoneValidator() {
        return ResManager.loadKDString("该%s已存在未确认的付息单，不能重复付息。", "AbstractBizResource_16", "tmc-cfm-common",
                getBizName());
    }

    public String getLoanInterestStatus() {
        return ResManager.loadKDString("%s单据不是已审核状态，或不是已提款、部分还款、全部还款状态，不能付息。", "AbstractBizResource_17", "tmc-cfm-common",
                getBizName());
    }

    public String getLoanInterestConfirmStatus() {
        return ResManager.loadKDString("%s单据的确认状态不为已确认，不能付息。", "AbstractBizResource_18", "tmc-cfm-common",
                getBizName());
    }

    public String getLoanPreInterestConfirmStatus() {
        return ResManager.loadKDString("%s单据的确认状态不为已确认，不能预提利息。", "AbstractBizResource_19", "tmc-cfm-common",
                getBizName());
    }

    /** Keeps one %s, which the caller fills with the bill number through String.format. */
    public String checkPreIntStartEndDate() {
        // The business word is joined to the front of the loaded text rather than passed as a
        // format argument. Passing it would fill the only %s, which is reserved for the bill
        // number.
        return getBizName() + ResManager.loadKDString("单据%s的上次预提截止日期不早于本次预提截止日期，不能预提利息。",
                "AbstractBizResource_20", "tmc-cfm-common");
    }
}
