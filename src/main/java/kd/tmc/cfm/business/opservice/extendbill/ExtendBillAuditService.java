/*
 * Audits extension bills and sets each one up for the business-confirmation step that follows.
 * getSelector widens the loaded fields so that process, and the confirm operation it may start,
 * can read rate, date, party and entry-line values. process first marks every bill as waiting for
 * confirmation and then branches on creditor type. Settlement-center bills only receive a settle
 * status, and that status depends on the entity type. Other bills that are auto-confirmed or came
 * from initialization mark their linked extension application as handled, then run the business
 * confirm operation on that bill alone.
 */
package kd.tmc.cfm.business.opservice.extendbill;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.SettleCenterStatusEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * @Description: 展期单审核服务类
 */
public class ExtendBillAuditService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        // The list from the parent is extended in place and returned. A field that process reads
        // but that is missing here would not be loaded for this operation.
        List<String> selector = super.getSelector();
        selector.add("sourcebillid");
        selector.add("loanbilllist");
        selector.add("renewalinteresttype");
        selector.add("ratetype");
        selector.add("ratedeadline");
        selector.add("ratesign");
        selector.add("ratefloatpoint");
        selector.add("rateadjuststyle");
        selector.add("renewalinterestrate");
        selector.add("rateadjustcycle");
        selector.add("confirmstatus");
        selector.add("lendernature");
        //确认业务需要
        selector.add("datasource");
        selector.add("creditorg");
        selector.add("org");
        selector.add("confirmer");
        selector.add("confirmtime");
        selector.add("productfactory");
        selector.add("renewalexpiredate");
        selector.add("enddate");
        selector.add("prevrenewalexpiredate");
        selector.add("startdate");
        selector.add("loantype");

        selector.add("creditortype");
        selector.add("debtortype");
        selector.add("debtor");
        selector.add("textdebtor");

        selector.add("loancontractbill");
        
        selector.add("settlestatus");
        
        selector.add("extendapplyf7");

        selector.add("isinit");

        //分录
        selector.add("loanbilllist.drawbillid");
        selector.add("loanbilllist.lrenewalexpiredate");
        selector.add("loanbilllist.isrenewal");
        selector.add("loanbilllist.loanrate");// 展期前固定利率
        selector.add("loanbilllist.lreferencerate");// 展期前参考利率
        selector.add("loanbilllist.lratesign");// 展期前浮动利率符号
        selector.add("loanbilllist.lratefloatpoint");// 展期前浮动点值
        selector.add("loanbilllist.exrateadjustdate");// 利率调整日期

        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject extendBill : dataEntities) {
            // 借款确认需要
            extendBill.set("confirmstatus", ConfirmStatusEnum.WAITCONFIRM.getValue());

            String creditorType = extendBill.getString("creditortype");
            if (CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)) {
                // 结算中心处理
                // 是结算中心单据使用结算中心状态字段
                String entityName = extendBill.getDataEntityType().getName();
                // The entity name separates the main-contract extension bill, which goes to
                // SUBMIT, from every other extension entity using this service, which goes to
                // ACCEPT.
                if ("cfm_contractextendbill".equals(entityName)) {// 总合同展期
                    extendBill.set("settlestatus", SettleCenterStatusEnum.SUBMIT.getValue());
                } else {// 分合同展期
                    extendBill.set("settlestatus", SettleCenterStatusEnum.ACCEPT.getValue());
                }
            } else {
                // Either condition is enough, so an initialization-generated bill is confirmed
                // even when auto-confirm does not apply.
                if (BusinessHelper.isAutoConfirm(extendBill) || extendBill.getBoolean("isinit")) {
                    // 更新展期申请单 业务处理状态
                    CfmBillCommonHelper.updateApplyBizStatus(extendBill, "extendapplyf7", "cfm_extendapplybill", ApplyBusinessStatusEnum.HANDED.getValue());

                    // A fresh option carrying ishasright "true" is built for each bill, and the
                    // confirm operation runs once per bill inside the loop.
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("ishasright", "true");
                    // 自动执行 业务确认
                    TmcOperateServiceHelper.execOperate("businessconfirm", extendBill.getDataEntityType().getName(), new DynamicObject[]{extendBill}, option);
                }
            }
        }
    }
}
