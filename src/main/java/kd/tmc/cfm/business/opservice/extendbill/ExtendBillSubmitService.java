/*
 * Submits extension bills. For each bill it zeroes the float-rate renewal rate, clears the return
 * reason, and sets the source loan contract's extend status to submitted. After the loop, if the
 * operation result is still successful, a message is chosen from the first line of the first bill.
 * That line's loan bill's repayment way and manual-instalment flag select a bond audit message, no
 * message at all, or the datasource-specific submit message. afterProcess runs the parent's
 * afterProcess and then handles attachments.
 */
package kd.tmc.cfm.business.opservice.extendbill;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cfm.common.enums.BizTypeEnum;
import kd.tmc.cfm.common.enums.CfmEntityEnum;
import kd.tmc.cfm.common.enums.ContractExtendStatusEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CfmAttachmentHelper;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.cfm.common.resource.CfmBondResource;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 展期申请单提交服务类
 */
public class ExtendBillSubmitService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("sourcebillid");
        selector.add("datasource");
        selector.add("org");
        selector.add("creditorg");
        selector.add("registorg");
        selector.add("textdebtor");
        selector.add("textcreditor");
        //提交需要清空
        selector.add("returnreason");

        selector.add("productfactory");
        selector.add("renewalexpiredate");
        selector.add("enddate");
        selector.add("prevrenewalexpiredate");
        selector.add("startdate");
        selector.add("creditortype");
        selector.add("creditor");
        selector.add("debtor");
        selector.add("debtortype");
        selector.add("lendernature");

        selector.add("loantype");
        selector.add("loanbilllist");
        selector.add("drawbillid");
        selector.add("renewalinteresttype");

        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        CfmBillCommonHelper.setNeedSaveFieldValue(dataEntities);
        for (DynamicObject extendBill : dataEntities) {
            // 浮动利率时展期利率设置成0
            if(InterestTypeEnum.FLOAT.getValue().equals(extendBill.getString("renewalinteresttype"))){
                extendBill.set("renewalinterestrate", BigDecimal.ZERO);
            }

            BusinessHelper.clearReturnreason(extendBill);

            // 更新借款合同 展期状态
            DynamicObject contractBill = TmcDataServiceHelper.loadSingle(extendBill.get("sourcebillid"), "cfm_loancontractbill");
            if (EmptyUtil.isNoEmpty(contractBill)) {
                contractBill.set("extendstatus", ContractExtendStatusEnum.SUBMIT.getValue());
                BusinessDataServiceHelper.save(contractBill.getDataEntityType(), new DynamicObject[]{contractBill});
            }
        }
        // 当提交成功时弹出提示信息，提供具体数据类型信息
        if (getOperationResult().isSuccess()) {
            // The message is based on the first bill's datasource and lines.
            String dataSource = dataEntities[0].getString("datasource");
            DynamicObjectCollection loanBillList = dataEntities[0].getDynamicObjectCollection("loanbilllist");
            if (EmptyUtil.isNoEmpty(loanBillList) && loanBillList.size() > 0) {
                Object drawbillid = loanBillList.get(0).get("drawbillid");
                // Only repaymentway and handinstplan are loaded from the loan bill, because those
                // two fields alone decide the message.
                DynamicObject loanBill = TmcDataServiceHelper.loadSingle(drawbillid, CfmEntityEnum.LOANBILL.getValue(), "repaymentway,handinstplan");
                String repaymentWay = loanBill.getString("repaymentway");
                // For these two repayment ways the method returns early and never sets the generic
                // submit message. The bond message appears only for a bond datasource whose loan
                // bill has a manual instalment plan.
                if(RepaymentWayEnum.bqhblsbq.getValue().equals(repaymentWay)
                        || RepaymentWayEnum.bqhbdqhx.getValue().equals(repaymentWay)) {
                    // 该还款方式下，仅债券且手工付息计划时提示
                    if (BizTypeEnum.isBond(dataSource) && loanBill.getBoolean("handinstplan")) {
                        getOperationResult().setMessage(CfmBondResource.getEbAuditSuccess());
                    }
                    return;
                }
                // For every other repayment way the message comes from the resource chosen by the
                // first bill's datasource.
                AbstractBizResource bizResource = new BizResourceFactory().getBizResource(dataSource);
                getOperationResult().setMessage(bizResource.getEbSubmitSuccess());
            }
        }
    }
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // The parent's afterProcess runs first, and attachments are handled after it.
        super.afterProcess(dataEntities);
        // 处理附件
        CfmAttachmentHelper.dealAttachment(dataEntities);
    }
}
