/*
 * Order-management reply holder: token, output type, pagination, order list and diagnostic as
 * public fields.
 */
package com.ralmeto.keretaapi.gson;

import java.util.List;

public class gSOnManageOrderUsed {

    public String token;
    public String output_type;
    public gSonPagination pagination;

    public List<gSonManageOrderOrders> orders;
    public gSonDiagnostic diagnostic;
}
