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
        List<String> sic = super.getSelector();
        sic.add("sourcebillid");
        sic.add("loanbilllist");
        sic.add("renewalinteresttype");
        sic.add("ratetype");
        sic.add("ratedeadline");
        sic.add("ratesign");
        sic.add("ratefloatpoint");
        sic.add("rateadjuststyle");
        sic.add("renewalinterestrate");
        sic.add("rateadjustcycle");
        sic.add("confirmstatus");
        sic.add("lendernature");
        //确认业务需要
        sic.add("datasource");
        sic.add("creditorg");
        sic.add("org");
        sic.add("confirmer");
        sic.add("confirmtime");
        sic.add("productfactory");
        sic.add("renewalexpiredate");
        sic.add("enddate");
        sic.add("prevrenewalexpiredate");
        sic.add("startdate");
        sic.add("loantype");

        sic.add("creditortype");
        sic.add("debtortype");
        sic.add("debtor");
        sic.add("textdebtor");

        sic.add("loancontractbill");
        
        sic.add("settlestatus");
        
        sic.add("extendapplyf7");

        sic.add("isinit");

        //分录
        sic.add("loanbilllist.drawbillid");
        sic.add("loanbilllist.lrenewalexpiredate");
        sic.add("loanbilllist.isrenewal");
        sic.add("loanbilllist.loanrate");// 展期前固定利率
        sic.add("loanbilllist.lreferencerate");// 展期前参考利率
        sic.add("loanbilllist.lratesign");// 展期前浮动利率符号
        sic.add("loanbilllist.lratefloatpoint");// 展期前浮动点值
        sic.add("loanbilllist.exrateadjustdate");// 利率调整日期

        return sic;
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
                    OperateOption create = OperateOption.create();
                    create.setVariableValue("ishasright", "true");
                    // 自动执行 业务确认
                    TmcOperateServiceHelper.execOperate("businessconfirm", extendBill.getDataEntityType().getName(), new DynamicObject[]{extendBill}, create);
                }
            }
        }
    }
}
