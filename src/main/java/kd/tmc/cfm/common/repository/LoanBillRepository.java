/*
 * Reads loan bills (cfm_loanbill) for the interest plug-ins.
 */
package kd.tmc.cfm.common.repository;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.CfmEntityEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class LoanBillRepository {

    /** Rows of the given fields of the loan bills with those numbers. */
    public static DynamicObjectCollection getLoanBillByNos(Set<String> billNos, String fields) {
        return QueryServiceHelper.query(CfmEntityEnum.LOANBILL.getValue(), fields, new QFilter("billno", "in", billNos).toArray());
    }

    /** The loan bills with those ids, with what tells whether they pay interest by plan. */
    public static DynamicObject[] getLoanBillsByPayInt(Object[] ids) {
        return TmcDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(CfmEntityEnum.LOANBILL.getValue()));
    }

    /** The loan bills with those ids, entries included. */
    public static DynamicObject[] getLoanBillById(List<Object> ids, String fields) {
        return TmcDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(CfmEntityEnum.LOANBILL.getValue()));
    }
}
