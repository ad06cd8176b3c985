/*
 * Messages of the financing business validators. Each constant holds its Chinese text, its name is
 * the resource key, and loadKDString loads the text for the current language with the arguments
 * filled in.
 */
package kd.tmc.cfm.business.resource;

import kd.bos.dataentity.resource.ResManager;

public enum CfmBusinessResourceEnum {
    BusinessInfoSaveValidator_11("银团信息中的“%s”金融机构类别不是银行，请修改。"),
    ContractApplyUnAuditValidator_0("借款合同“%s”存在未完结的申请单，不能反审核。"),
    ContractApplyUnAuditValidator_3("租赁合同“%s”存在未完结的申请单，不能反审核。"),
    FeeShareSubmitValidator_0("费用摊销单“%s”的来源提款单不存在，不能提交。"),
    FeeShareSubmitValidator_1("费用摊销单“%s”的来源提款单不是已审核状态，不能提交。"),
    FeeShareSubmitValidator_2("最后锁定期间之后存在其他费用摊销单，不能提交。"),
    FeeShareSubmitValidator_3("币种不能为空。"),
    FeeShareSubmitValidator_4("费用摊销单“%s”的来源提款单可摊销费用总额为0，不能提交。"),
    FeeShareSubmitValidator_5("摊销费用金额不等于可摊销费用总额%s，请重新计算。"),
    FeeShareSubmitValidator_6("摊销明细不能为空。"),
    FeeShareSubmitValidator_7("摊销明细期数与按摊销频率计算的期数不一致，请重新计算。"),
    FeeShareUnAuditValidator_0("单据状态为“%s”，只有已审核的单据才能反审核。"),
    FeeShareUnAuditValidator_1("后续期间存在已生成凭证的费用摊销单，不能反审核。"),
    FeeShareUnAuditValidator_2("同一提款单存在未审核的费用摊销单，不能反审核。"),
    LoanContractBillUnAuditValidator_2("合同存在提款申请单“%s”，不能反审核。"),
    LoanContractBillUnAuditValidator_3("合同存在合同申请单“%s”，不能反审核。");

    private final String text;

    CfmBusinessResourceEnum(String text) {
        this.text = text;
    }

    public String loadKDString(Object... args) {
        return ResManager.loadKDString(text, name(), "tmc-cfm-business", args);
    }
}
