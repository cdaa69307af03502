// Stand-in for the manifest manager of the system ECU (ManifestManager channel): it answers
// CapabilityCacheAllOperationIdListReq with CapabilityCacheAllOperationIdListInd, the operation ids of its capability
// cache, which the run sets (none: no answer); indicate() sends them unasked, as the manifest manager does on a change.
package standins.peer;

import domain.vehicle.v1.models.CcOperationId;

import standins.VehiclePeer;

public final class ManifestResponders {

    private static volatile String[] sOperationIds = {"TTVI-TransactionManagement.Hashes"};

    private ManifestResponders() {
    }

    /** The operation ids in the capability cache; null: the manifest manager does not answer. */
    public static void setOperationIds(String... operationIds) {
        sOperationIds = operationIds;
    }

    public static void install() {
        VehiclePeer.respond("CapabilityCacheAllOperationIdListReq", (id, request) -> {
            if (sOperationIds != null) {
                indicate();
            }
        });
    }

    /** Sends the operation ids of the capability cache. */
    public static boolean indicate() {
        String[] names = sOperationIds;
        CcOperationId[] operationIds = new CcOperationId[names.length];
        for (int i = 0; i < names.length; i++) {
            operationIds[i] = Fields.create(CcOperationId.class, "operationIdName", names[i]);
        }
        return VehiclePeer.send("CapabilityCacheAllOperationIdListInd",
                VehiclePeer.model("CapabilityCacheAllOperationIdListInd", "operationIdList", operationIds));
    }
}
