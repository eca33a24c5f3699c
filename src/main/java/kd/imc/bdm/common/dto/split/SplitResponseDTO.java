package kd.imc.bdm.common.dto.split;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** Unsaved "sim_vatinvoice" objects built from one bill. */
public class SplitResponseDTO {
    private final List<DynamicObject> invoices = new ArrayList<>();

    public List<DynamicObject> getInvoices() {
        return invoices;
    }
}
