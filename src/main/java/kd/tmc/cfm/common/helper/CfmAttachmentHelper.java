/*
 * Attachments of the financing bills, kept as "bos_attachment" records {"billentity", "billid",
 * "name"}. A bill takes over the attachments of the bills it was made from that it does not
 * already have, so the files follow the business down its flow.
 */
package kd.tmc.cfm.common.helper;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class CfmAttachmentHelper {

    private static final String ATTACHMENT = "bos_attachment";

    public static void dealAttachment(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            String entityName = bill.getDataEntityType().getName();
            Set<String> owned = attachmentsOf(entityName, bill.getPkValue()).stream()
                    .map(a -> a.getString("name")).collect(Collectors.toSet());
            for (DynamicObject link : BFTrackerServiceHelper.findSourceBills(entityName, bill.getPkValue())) {
                DynamicObject[] copies = attachmentsOf(link.getString("srcentity"), link.get("srcbillid")).stream()
                        .filter(a -> owned.add(a.getString("name"))).map(source -> {
                            DynamicObject copy = new DynamicObject(EntityMetadataCache.getDataEntityType(ATTACHMENT));
                            copy.set("billentity", entityName);
                            copy.set("billid", bill.getPkValue());
                            copy.set("name", source.getString("name"));
                            return copy;
                        }).toArray(DynamicObject[]::new);
                TmcDataServiceHelper.save(copies);
            }
        }
    }

    private static List<DynamicObject> attachmentsOf(String entityName, Object billId) {
        return QueryServiceHelper.query(ATTACHMENT, "name",
                new QFilter("billentity", "=", entityName).and("billid", "=", billId).toArray());
    }
}
