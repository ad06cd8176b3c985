/*
 * The product factory (financing model) whose switches a bill follows: the bill's own, else the
 * default one ("isdefault"), else an empty one with every switch off.
 */
package kd.tmc.cfm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DefaultProductFactoryHelper {

    private static final String PRODUCT_FACTORY = "cfm_productfactory";

    public static DynamicObject getProductFactoryOrDefault(DynamicObject bill) {
        DynamicObject productFactory = bill.getDynamicObject("productfactory");
        if (EmptyUtil.isNoEmpty(productFactory)) {
            DynamicObject stored = TmcDataServiceHelper.loadSingle(productFactory.getPkValue(), PRODUCT_FACTORY);
            return stored != null ? stored : productFactory;
        }
        DynamicObject defaultFactory = TmcDataServiceHelper.loadSingleFromCache(PRODUCT_FACTORY,
                new QFilter("isdefault", "=", "1").toArray());
        return defaultFactory != null ? defaultFactory : new DynamicObject(EntityMetadataCache.getDataEntityType(PRODUCT_FACTORY));
    }
}
