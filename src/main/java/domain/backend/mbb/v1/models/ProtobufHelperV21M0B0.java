package domain.backend.mbb.v1.models;

import com.google.protobuf.Message;

import domain.backend.mbb.v1.models.core.proto.ResultV1M0B1;
import domain.backend.mbb.v1.models.core.proto.WireMessageV1M1B0;
import domain.backend.mbb.v1.models.dataplan_volume_v1.proto.DataplanVolumeV1NotifyCustomerDataplanJobV1M0B0;
import domain.backend.mbb.v1.models.onlinekvs_v1.proto.OnlinekvsV1KeyUpdatedJobV1M0B0;
import domain.backend.mbb.v1.models.presence_v1.proto.PresenceV1ForceUserLogoutJobV1M0B1;
import domain.backend.mbb.v1.models.presence_v1.proto.PresenceV1UserStateV1M0B1;
import domain.backend.mbb.v1.models.presence_v1.proto.PresenceV1VehicleStateV1M0B0;
import domain.backend.mbb.v1.models.spin_v3.proto.SpinV3UpdateSPINJobV1M0B0;
import domain.backend.mbb.v1.models.tptruststore_v1.proto.TptruststoreV1StatusV1M0B0;
import domain.backend.mbb.v1.models.vehicleusers_v2.proto.VehicleusersV2UpdateIdPDataJobV1M0B0;
import domain.backend.mbb.v1.models.vehicleusers_v2.proto.VehicleusersV2UpdateVehicleUserJobV1M0B1;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The protobuf messages of the MBB backend by schema name.
 * A schema name is the name of the message's .proto file without ".proto" and ends with the
 * message version "_V&lt;major&gt;M&lt;minor&gt;B&lt;bugfix&gt;", which is written into the WireMessage.
 */
public class ProtobufHelperV21M0B0 {

    private static final Map<String, Class<? extends Message>> sAllProtoMap;

    static {
        final Map<String, Class<? extends Message>> map = new LinkedHashMap<>();
        map.put("WireMessage_V1M1B0", WireMessageV1M1B0.WireMessage.class);
        map.put("Result_V1M0B1", ResultV1M0B1.Result.class);
        map.put("dataplan_volume_v1_NotifyCustomerDataplanJob_V1M0B0",
                DataplanVolumeV1NotifyCustomerDataplanJobV1M0B0.notifyCustomerDataplanJob.class);
        map.put("onlinekvs_v1_KeyUpdatedJob_V1M0B0", OnlinekvsV1KeyUpdatedJobV1M0B0.keyUpdatedJob.class);
        map.put("presence_v1_ForceUserLogoutJob_V1M0B1", PresenceV1ForceUserLogoutJobV1M0B1.ForceUserLogoutJob.class);
        map.put("presence_v1_UserState_V1M0B1", PresenceV1UserStateV1M0B1.UserState.class);
        map.put("presence_v1_VehicleState_V1M0B0", PresenceV1VehicleStateV1M0B0.VehicleState.class);
        map.put("spin_v3_UpdateSPINJob_V1M0B0", SpinV3UpdateSPINJobV1M0B0.UpdateSPIN.class);
        map.put("tptruststore_v1_Status_V1M0B0", TptruststoreV1StatusV1M0B0.Status.class);
        map.put("vehicleusers_v2_UpdateIdPDataJob_V1M0B0", VehicleusersV2UpdateIdPDataJobV1M0B0.UpdateIdPData.class);
        map.put("vehicleusers_v2_UpdateVehicleUserJob_V1M0B1",
                VehicleusersV2UpdateVehicleUserJobV1M0B1.UpdateVehicleUser.class);
        sAllProtoMap = Collections.unmodifiableMap(map);
    }

    private ProtobufHelperV21M0B0() {
    }

    /**
     * @return every message class by its schema name (unmodifiable)
     */
    public static Map<String, Class<? extends Message>> getAllProtoMap() {
        return sAllProtoMap;
    }
}
