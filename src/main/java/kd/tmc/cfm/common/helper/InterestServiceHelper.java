/*
 * What the interest-bill operations share: the fields the audit, confirm and write-off of an
 * interest bill read.
 */
package kd.tmc.cfm.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InterestServiceHelper {

    public static List<String> getAuditSelector() {
        return new ArrayList<>(Arrays.asList("billno", "billstatus", "confirmstatus", "confirmer", "confirmtime",
                "lendernature", "writeoffstatus", "actualinstamt", "startinstdate", "endinstdate", "bizdate"));
    }
}
