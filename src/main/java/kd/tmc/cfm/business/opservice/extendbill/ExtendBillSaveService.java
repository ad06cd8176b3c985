/*
 * Saves extension bills in one of two modes, chosen by the byInit operation variable. In normal
 * mode each bill gets its float-rate renewal rate zeroed and secondary-development fields handled,
 * and its source loan contract's extend status is set to saved. In init mode, doByInitOnProcess
 * builds the bill from operation variables: confirmation and audit stamps, a generated bill
 * number, dates and rate terms. fillLines then adds one entry line per audited, drawn loan bill of
 * the given contract. beforeCommit fills confirmation info for init-mode bills only, after process
 * has populated them.
 */
package kd.tmc.cfm.business.opservice.extendbill;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.ContractExtendStatusEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.RateAdjustStyleEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.CfmSecondFieldDevHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 展期申请单暂存服务类
 */
public class ExtendBillSaveService extends AbstractTmcBizOppService {
    /**
     * Columns queried from cfm_loanbill in fillLines, joined with commas into one select string.
     * Every name that fillLines reads through loanBill.get must appear here.
     */
    private static final String[] selectProperties = new String[]{"id","billno","currency","amount","bizdate","loanrate","expiredate","repayamount","notrepayamount",
                                                                    "renewalexpiredate","exrateadjustdate"};
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("sourcebillid");
        selector.add("billstatus");
        selector.add("auditor");
        selector.add("auditdate");
        selector.add("protocolno");
        selector.add("bizdate");
        selector.add("renewalinteresttype");
        selector.add("renewalinterestrate");
        selector.add("ratetype");
        selector.add("ratedeadline");
        selector.add("ratesign");
        selector.add("ratefloatpoint");
        selector.add("rateadjuststyle");
        selector.add("rateadjustcycle");
        selector.add("exrateadjustdate");

        //确认业务需要
        selector.add("datasource");
        selector.add("org");
        selector.add("creditorg");
        selector.add("creditor");
        selector.add("creditortype");
        selector.add("registorg");
        selector.add("debtor");
        selector.add("debtortype");
        selector.add("textdebtor");
        selector.add("textcreditor");
        selector.add("productfactory");
        selector.add("renewalexpiredate");
        selector.add("enddate");
        selector.add("prevrenewalexpiredate");
        selector.add("startdate");
        selector.add("lendernature");
        selector.add("loantype");
        selector.add("renewalinteresttype");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // This runs for both modes, before the byInit branch.
        CfmBillCommonHelper.setNeedSaveFieldValue(dataEntities);
        //由初始化生成时，直接使用传入的已知参数
        if("true".equals(operationVariable.get("byInit"))){
            doByInitOnProcess(dataEntities);
        }else{
            for (DynamicObject extendBill : dataEntities) {

                // 浮动利率时展期利率设置成0
                if (InterestTypeEnum.FLOAT.getValue().equals(extendBill.getString("renewalinteresttype"))) {
                    // Under a float rate the renewal rate field is stored as zero, so a value
                    // typed in before the type was switched is not saved.
                    extendBill.set("renewalinterestrate", BigDecimal.ZERO);
                }

                // 二开标识
                CfmSecondFieldDevHelper.dealTarBillSecondDev(extendBill, operationVariable);
                //更新借款合同展期状态
                DynamicObject contractBill = TmcDataServiceHelper.loadSingle(extendBill.get("sourcebillid"), "cfm_loancontractbill", "extendstatus");
                if (EmptyUtil.isNoEmpty(contractBill)) {
                    contractBill.set("extendstatus", ContractExtendStatusEnum.SAVE.getValue());
                    TmcDataServiceHelper.save(new DynamicObject[]{contractBill});
                }
            }
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        //若是承接初始化生成的业务单据，则填充确认信息
        if("true".equals(operationVariable.get("byInit"))){
            // Normal-mode saves skip this, so confirmation info is filled here only for bills
            // built from init variables.
            for(DynamicObject extend : dataEntities){
                //填充确认相关信息
                BusinessHelper.fillConfirmInfo(extend);
            }
        }
    }

    /**
     * 处理展期生成时，存在的已知参数
     */
    private void doByInitOnProcess(DynamicObject[] dataEntities){
        // The entity name is taken from the first bill and reused for every bill, so the array
        // must be non-empty and hold bills of one type.
        String entityName = dataEntities[0].getDynamicObjectType().getName();
        for(DynamicObject extend : dataEntities){
            //获取业务资源类
            AbstractBizResource bizResource = new BizResourceFactory().getBizResource(extend.getString("datasource"));

            //直接填充业务确认相关信息
            extend.set("confirmstatus",ConfirmStatusEnum.YETCONFIRM.getValue());
            // Confirmer and auditor are both the current user. Each time comes from a separate
            // getCurrentTime call, yet billstatus is still set to SAVE.
            extend.set("confirmer", RequestContext.get().getCurrUserId());
            extend.set("confirmtime", DateUtils.getCurrentTime());
            extend.set("billstatus", BillStatusEnum.SAVE.getValue());
            extend.set("auditor", RequestContext.get().getCurrUserId());
            extend.set("auditdate", DateUtils.getCurrentTime());
            //生成单据编号
            String mainOrg = EntityMetadataCache.getDataEntityType(entityName).getMainOrg();
            DynamicObject mainOrgInfo = extend.getDynamicObject(mainOrg);
            if(EmptyUtil.isNoEmpty(mainOrgInfo)){
                String codeNumber = CodeRuleHelper.generateNumber(entityName, extend, mainOrgInfo.getPkValue().toString(), "");
                if(StringUtils.isEmpty(codeNumber)) {
                    // An empty generated number throws and aborts the whole operation, not just
                    // this bill.
                    throw new KDBizException(bizResource.getInbEndinitNoebill());
                }
                extend.set("billno", codeNumber);
            }
            //各个业务类型，均存在展期合同协议号，展期日期，这里统一处理
            extend.set("protocolno", operationVariable.get("protocolno"));//展期协议编号
            // getDatePro returns null when the variable is missing or empty; otherwise it parses
            // an eight-digit year-month-day string.
            extend.set("bizdate", getDatePro("renewaldate"));//展期日期
            extend.set("renewalexpiredate", getDatePro("renewalexpiredate"));//展期到期日期
            extend.set("renewalinteresttype", operationVariable.get("renewalinteresttype"));//展期利率类型
            extend.set("isadjustinterestrate", "1");//是否调整利率
            extend.set("isinit", "1");//是否执行初始化
            // If the interest type is neither FIXED nor FLOAT, none of the rate fields below are
            // set.
            String interestType = (String)operationVariable.get("renewalinteresttype");

            if(InterestTypeEnum.FIXED.getValue().equals(interestType)){
                // getBigDecimalPro parses the variable's string, so a missing or non-numeric
                // renewalinterestrate throws here.
                extend.set("renewalinterestrate",getBigDecimalPro("renewalinterestrate"));//展期利率
            }

            if(InterestTypeEnum.FLOAT.getValue().equals(interestType)){//展期利率类型为浮动
                // Long.valueOf requires exreferencerate to be a numeric string. Only the id of the
                // reference-rate record is loaded and linked.
                Long referenceRateId = Long.valueOf((String)operationVariable.get("exreferencerate"));//利率参考
                if(EmptyUtil.isNoEmpty(referenceRateId)){
                    extend.set("referencerate", BusinessDataServiceHelper.loadSingle(referenceRateId, "tbd_referrate", "id"));
                }
                extend.set("ratesign",operationVariable.get("exratesign"));//浮动符号
                extend.set("ratefloatpoint",getBigDecimalPro("exratefloatpoint"));//浮动点值
                String rateAdjustStyle = (String)operationVariable.get("exrateadjuststyle");
                extend.set("rateadjuststyle",rateAdjustStyle);//合同利率调整方式
                // Cycle type and cycle length are filled only for cyclic adjustment; other adjust
                // styles leave them unset.
                if(RateAdjustStyleEnum.CYCLE.getValue().equals(rateAdjustStyle)){// 周期性调整
                    extend.set("rateadjustcycletype",operationVariable.get("exrateadjustcycletype"));//利率调整周期类型
                    extend.set("rateadjustcycle",getBigDecimalPro("exrateadjustcycle"));//合同利率调整周期
                }
                // As in normal mode, a float-rate bill stores a zero renewal rate.
                extend.set("renewalinterestrate", BigDecimal.ZERO);
            }
            //填充分录
            fillLines(extend);
        }
    }

    /**
     * 填充展期申请单分录
     */
    private void fillLines(DynamicObject extend){
        //展期合同id
        Long contractId = Long.valueOf((String)operationVariable.get("contractId"));
        // The contract id comes from the contractId operation variable, not from the bill's
        // sourcebillid.
        QFilter filter1 = new QFilter("sourcebillid","=",contractId);//来源合同
        QFilter filter2 = new QFilter("billstatus","=", BillStatusEnum.AUDIT.getValue());//取已审核的
        QFilter filter3 = new QFilter("drawtype","in",new String[]{DrawTypeEnum.DRAWED.getValue(), DrawTypeEnum.PARTPAYMENT.getValue()});//已提款或部分还款
        // All three filters must match: the loan bill belongs to the contract, is audited, and is
        // drawn or partly repaid. If nothing matches, the bill is saved without lines.
        DynamicObjectCollection loanBills = QueryServiceHelper.query("cfm_loanbill", String.join(",",selectProperties), new QFilter[]{filter1, filter2,filter3});
        if(EmptyUtil.isEmpty(loanBills)){
            return;
        }
        DynamicObjectCollection dbLines = extend.getDynamicObjectCollection("loanbilllist");
        // addNew appends to the existing collection while seq restarts at 1. For example, two
        // matching loan bills become lines with seq 1 and 2.
        int seq = 1;
        for(DynamicObject loanBill:loanBills){
            DynamicObject line = dbLines.addNew();
            line.set("seq", seq++);
            line.set("drawbillid", loanBill.get("id"));//提款业务id
            line.set("drawbillno", loanBill.get("billno"));//提款业务单据编号
            line.set("drawcurrency", loanBill.get("currency"));//币种
            line.set("ldrawamount", loanBill.get("amount"));//借款金额
            line.set("loandate", loanBill.get("bizdate"));//放款日期
            line.set("loanrate", loanBill.get("loanrate"));//固定利率
            line.set("expiredate", loanBill.get("expiredate"));//到期日期
            line.set("repayamount", loanBill.get("repayamount"));//累计还款金额
            line.set("lnotrepayamount", loanBill.get("notrepayamount"));//未还金额
            // A loan bill with a renewal expiry date counts as already extended. Its extend amount
            // defaults to the unpaid amount, so 500 unpaid gives an extendamount of 500. Otherwise
            // isrenewal is "0" and extendamount is 0.
            if(EmptyUtil.isNoEmpty(loanBill.get("renewalexpiredate"))){//已展期过
                line.set("e_prevrenewalexpiredate",loanBill.get("expiredate"));//展期前到期日
                line.set("lrenewalexpiredate",loanBill.get("renewalexpiredate"));//上次展期到期日
                line.set("isrenewal", "1");//有展期的字段为是
                line.set("extendamount",loanBill.get("notrepayamount"));//展期金额
                line.set("exrateadjustdate",loanBill.get("exrateadjustdate"));//利率调整日
            }else{
                line.set("isrenewal", "0");
                line.set("extendamount",0);//展期金额
            }

        }

    }

    private BigDecimal getBigDecimalPro(String pro){
        // The variable is cast to String and parsed. A non-String value, a missing value or
        // non-numeric text throws.
        return new BigDecimal((String)operationVariable.get(pro));
    }

    private Date getDatePro(String pro){
        if(EmptyUtil.isEmpty((String)operationVariable.get(pro))){
            return null;
        }
        // Empty or missing values give null rather than a parse failure.
        return DateUtils.stringToDate((String)operationVariable.get(pro),"yyyyMMdd");
    }
}
