/*
 * Checks loan bills before an automatic batch interest payment. Each bill must be audited and in a
 * drawn or repaying state, and its interest confirmation must be done. Its financing model must
 * accrue interest, and its repayment way must allow separate interest payment. It must not already
 * have an unconfirmed interest bill or a pending batch interest bill, and its entity must match
 * its loan type. The checks do not stop at the first failure, so one bill can collect several
 * messages. Message texts for the data source come from a BizResourceFactory resource.
 */
package kd.tmc.cfm.business.validate.loanbill;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BatchLoanAutoInterestValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("drawtype");
        selector.add("confirmstatus");
        selector.add("productfactory");
        selector.add("repaymentway");
        selector.add("datasource");
        selector.add("interest_entry");
        selector.add("loantype");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject data = entity.getDataEntity();
            // The resource is chosen by datasource, so the same checks produce wording suited to
            // each kind of loan bill.
            AbstractBizResource bizResource = new BizResourceFactory().getBizResource(data.getString("datasource"));
            // 状态查询：已支用、分次还款、全部还款状态为审核
            String drawType = data.getString("drawtype");
            List<String> status = Lists.newArrayList(DrawTypeEnum.DRAWED.getValue(), DrawTypeEnum.PARTPAYMENT.getValue(), DrawTypeEnum.ALLPAYMENT.getValue());
            // Fails if the bill is not audited, or if its drawtype is outside drawn, partly repaid
            // and fully repaid. A bill that fails both conditions still gets a single message.
            if (!BillStatusEnum.AUDIT.getValue().equals(data.getString("billstatus")) || !status.contains(drawType)) {
                addErrorMessage(entity, bizResource.getLoanInterestStatus());
            }
            
            // 付息确认状态
            String confirmStatus = data.getString("confirmstatus");
            if (!ConfirmStatusEnum.YETCONFIRM.getValue().equals(confirmStatus)) {
                addErrorMessage(entity, bizResource.getLoanInterestConfirmStatus());
            }
            
            // 校验融资模型计息
            DynamicObject productFactory = data.getDynamicObject("productfactory");
            // A bill without a financing model skips this check. Only a model that is present with
            // iscallint false is rejected.
            if (EmptyUtil.isNoEmpty(productFactory) && !productFactory.getBoolean("iscallint")) {
                addErrorMessage(entity, ResManager.loadKDString("融资模型为不计息。", "LoanBillAutoInterestValidator_2", "tmc-cfm-business"));
            }
            // 校验还款方式
            String repaymentWay = data.getString("repaymentway");
            // Amortised repayment ways (debj, debx, dbdx) bundle interest into each instalment, so
            // a separate interest payment is rejected for them.
            List<String> repayWays = Lists.newArrayList(RepaymentWayEnum.debj.getValue(), RepaymentWayEnum.debx.getValue(), RepaymentWayEnum.dbdx.getValue());
            if (repayWays.contains(repaymentWay)) {
                addErrorMessage(entity, ResManager.loadKDString("还款方式为等额本息、等额本金、等本等息时,不能进行付息操作。", "LoanBillAutoInterestValidator_3", "tmc-cfm-business"));
            }
            // Repayment ways where interest is settled together with principal are rejected for
            // automatic batch payment. This check is independent of the check above.
            if (RepaymentWayEnum.isBqhblsbq(repaymentWay) || RepaymentWayEnum.isDqhblsbq(repaymentWay)) {
                addErrorMessage(entity, ResManager.loadKDString("还款方式为到期还本，利随本清或定期还本，利随本清时，不能进行自动批量付息操作。", "LoanBillAutoInterestValidator_6", "tmc-cfm-business"));
            }

            // 校验重复提交数据
            QFilter loanbillnoFilter = new QFilter("sourcebillid", "=", data.getPkValue());
            QFilter confirmFilter = new QFilter("confirmstatus", "!=", ConfirmStatusEnum.YETCONFIRM.getValue());
            DynamicObjectCollection submitInterestBills = QueryServiceHelper.query("cfm_interestbill",
                    "billstatus", new QFilter[]{loanbillnoFilter, confirmFilter});
            // 已提交结息单,不能重复提交
            if (EmptyUtil.isNoEmpty(submitInterestBills)) {
                addErrorMessage(entity, bizResource.getIbSubmitOnlyoneValidator());
            }

            // 当实体与贷款类型不匹配时
            String entityName = data.getDynamicObjectType().getName();
            String loanType = data.getString("loantype");
            // Fails when the entity is cfm_loanbill_bond but the loan type is not bond, or when
            // the loan type is bond on any other entity.
            if (("cfm_loanbill_bond".equals(entityName) && !LoanTypeEnum.BOND.getValue().equals(loanType))
                    || (!"cfm_loanbill_bond".equals(entityName) && LoanTypeEnum.BOND.getValue().equals(loanType))) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("实体名称:%1$s与贷款类型%2$s不匹配。", "LoanBillAutoRepayValidator_02", "tmc-cfm-business"), entityName, LoanTypeEnum.getName(loanType)));
            }
            // 存在对应的批量付息单未审核
            if (this.validateOnWayBill(data)) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("存在在途的批量付息单。", "LoanBillAutoRepayValidator_03", "tmc-cfm-business"), data.getString("billno")));
            }
        }
    }

    /**
     * Returns true when this loan appears in an entry row of a cfm_intbill_batch_loan bill with
     * biztype loan that is not yet audited. The existence query is run for every bill.
     */
    private boolean validateOnWayBill(DynamicObject loanBill) {
        // 是否存在未审核的批量付息单
        QFilter qfilter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        qfilter.and(new QFilter("entry.loanbillid", "=", loanBill.getPkValue()));
        qfilter.and(new QFilter("biztype", "=", "loan"));
        return TmcDataServiceHelper.exists("cfm_intbill_batch_loan", qfilter.toArray());
    }
}
